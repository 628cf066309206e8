/*
 * Checks how the command line parser sorts arguments and prints them. A bare word becomes a
 * parameter, -name becomes a flag and -name=value becomes an option, and toString lays out the
 * command and each group under bracketed headings, with empty groups left as bare headings.
 */
package com.ralreza.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CommandLineParserTest {

  @Test
  public void splitsServerArgumentsIntoOptionsFlagsAndParameters() {
    CommandLineParser parser = new CommandLineParser(new String[] {
        "/opt/base", "-port=5051", "-logToConsole=true", "-testMode", "-url=a=b", "-empty=", "-port=5052" });

    assertEquals(Arrays.asList("/opt/base"), parser.getParameters());
    assertEquals(Arrays.asList("testMode"), parser.getFlags());
    assertEquals("5052", parser.getOptions().get("port"));
    assertEquals("true", parser.getOptions().get("logToConsole"));
    assertEquals("a=b", parser.getOptions().get("url"));
    assertEquals("", parser.getOptions().get("empty"));
  }

  @Test
  public void describesTheCommandLine() {
    CommandLineParser parser = new CommandLineParser(new String[] { "-a=1", "-x", "-y", "p" });
    assertEquals("[command]\n{-a=1 -x -y p}\n[options]\na={1}\n[flags]\nx,y\n[parameters]\np\n",
        parser.toString());
    assertEquals("[command]\n{}\n[options]\n[flags]\n[parameters]\n",
        new CommandLineParser(new String[0]).toString());
    assertEquals(Collections.emptyList(), new CommandLineParser(new String[0]).getFlags());
  }
}
