/*
 * Sorts command-line arguments once, at construction, into three groups: arguments that start with
 * the dash prefix and hold an equals sign become key-value options, other dashed arguments become
 * flags, and everything else becomes a positional parameter. The original array is kept so that
 * toString can print it together with the three groups.
 */
package com.ralreza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits command line arguments into options, flags and parameters.
 */
public class CommandLineParser {
  public static final String OPTION_PREFIX = "-";
  public static final String ASSIGN_SYMBOL = "=";

  /**
   * Insertion-ordered; a repeated key keeps its first position but takes the last value.
   */
  private final Map<String, String> options = new LinkedHashMap<String, String>();
  private final ArrayList<String> flags = new ArrayList<String>();
  private final ArrayList<String> parameters = new ArrayList<String>();
  private String[] command;

  public CommandLineParser(String[] args) {
    this(args, OPTION_PREFIX);
  }

  public CommandLineParser(String[] args, String dash) {
    this.command = args;
    parse(args, dash);
  }

  public Map<String, String> getOptions() {
    return options;
  }

  public List<String> getFlags() {
    return flags;
  }

  public List<String> getParameters() {
    return parameters;
  }

  /**
   * Calling this again adds to the existing groups rather than replacing them.
   */
  public void parse(String[] args, String dash) {
    for (String arg : args) {
      if (arg.startsWith(dash)) {
        // Splits at the first equals sign: with dash "-", "-level=3" gives option level = 3,
        // "-a=b=c" gives a = b=c, "-v" gives flag v, and "file.txt" is a parameter.
        int pos = arg.indexOf(ASSIGN_SYMBOL);
        if (pos > -1) {
          String param = arg.substring(dash.length(), pos);
          String value = arg.substring(pos + ASSIGN_SYMBOL.length(), arg.length());
          options.put(param, value);
        } else {
          flags.add(arg.substring(dash.length(), arg.length()));
        }
      } else {
        parameters.add(arg);
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    // command line representation
    result.append("[command]\n");
    result.append("{");
    // Separators are written only between arguments, so there is no trailing space.
    for (int i = 0; i < command.length;) {
      result.append(command[i]);
      if (++i != command.length) {
        result.append(' ');
      }
    }
    result.append("}\n");
    // options
    result.append("[options]\n");
    for (String key : options.keySet()) {
      result.append(key).append("=").append("{").append(options.get(key)).append("}").append("\n");
    }
    // flags
    result.append("[flags]\n");
    // An empty group prints nothing, not even a newline, so the next heading follows directly.
    for (int i = 0; i < flags.size();) {
      result.append(flags.get(i));
      if (++i == flags.size()) {
        result.append('\n');
      } else {
        result.append(',');
      }
    }
    // parameters
    result.append("[parameters]\n");
    for (int i = 0; i < parameters.size();) {
      result.append(parameters.get(i));
      if (++i == parameters.size()) {
        result.append('\n');
      } else {
        result.append(',');
      }
    }
    return result.toString();
  }

  public void print() {
    System.out.println(toString());
  }

  public static void main(String[] args) {
    try {
      log("start");
      CommandLineParser parser = new CommandLineParser(args, "-");
      parser.print();
      log("done");
    } catch (Exception e) {
      log(e.toString());
      e.printStackTrace();
    }
  }

  static void log(String m) {
    System.out.println("[-]" + m);
  }

};
