/*
 * Makes store give the same text for the same entries by letting Properties.store write into a
 * buffer and copying every line but the timestamp. The Writer overload finds the timestamp by
 * counting the comment lines Properties.store emits before it; the OutputStream overload goes
 * through the Writer overload and then escapes characters outside ISO 8859-1.
 */
package com.ralreza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/**
 * {@link BaseMapProperties} whose {@link #store} output is stable: the entries come in the map's
 * order and the timestamp line that {@link Properties#store} writes is left out, so that two stores
 * of the same entries give the same text.
 *
 * @param <M> The map that holds the entries.
 */
public class BaseMapWithFormattingProperties<M extends Map<String, String>>
 extends BaseMapProperties<M>
{
  private static final long serialVersionUID = 1L;

  protected BaseMapWithFormattingProperties(final M map, final Properties defaults)
  {
    super(map, defaults);
  }

  @Override
  public void store(final Writer writer, final String comments) throws IOException
  {
    final StringWriter text = new StringWriter();
    super.store(text, comments);
    final String[] lines = text.toString().split("\\r?\\n", -1);
    // The comment block (if any) comes first, then the timestamp line; every line after is an
    // entry.
    final int commentLines = (comments == null ? 0 : comments.split("\\r\\n|\\r|\\n", -1).length);
    // Lines are split on either \n or \r\n and rejoined with the platform separator.
    final String lineSeparator = System.lineSeparator();
    for (int i = 0; i < lines.length; i++)
    {
      // Index commentLines is the timestamp, e.g. comments "a\nb" give lines #a, #b, then the
      // timestamp at index 2; null comments put it at 0. The empty string after the final newline
      // is also dropped.
      if (i == commentLines || (i == lines.length - 1 && lines[i].isEmpty()))
      {
        continue;
      }
      writer.write(lines[i]);
      writer.write(lineSeparator);
    }
    // Flushed, not closed, so the caller keeps the writer.
    writer.flush();
  }

  @Override
  public void store(final OutputStream out, final String comments) throws IOException
  {
    // Same encoding as Properties.store(OutputStream): ISO 8859-1 with \\u escapes for the rest.
    final StringWriter text = new StringWriter();
    // Calls the overridden Writer overload, so the timestamp is already gone.
    store(text, comments);
    final Writer writer = new OutputStreamWriter(out, StandardCharsets.ISO_8859_1);
    final StringBuilder sb = new StringBuilder();
    for (char c : text.toString().toCharArray())
    {
      if (c > 0x00ff)
      {
        sb.append(String.format("\\u%04X", (int)c));
      }
      else
      {
        sb.append(c);
      }
    }
    writer.write(sb.toString());
    // The OutputStreamWriter is flushed but not closed, which leaves the caller's stream open.
    writer.flush();
  }
}
