/*
 * Carries the outcome of one regex filter check as mutable bean properties and renders it as a
 * localized log message in toString. String properties other than matched start empty rather than
 * null.
 */
package com.ralreza.server.filter;

import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Simple bean for returning result data.
 */
public class RegexFilterResult
{
   private String name = "";
   private String pattern = "";
   private String target = "";
   private String header = "";
   private String headerValue = "";
   /**
    * Unlike the other strings, this starts null, and toString does not use it.
    */
   private String matched;
   private boolean required;
   private boolean matchFound;
   private boolean replaced;

   public RegexFilterResult()
   {
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getPattern()
   {
      return pattern;
   }

   public void setPattern(String regex)
   {
      this.pattern = regex;
   }

   public String getTarget()
   {
      return target;
   }

   public void setTarget(String target)
   {
      this.target = target;
   }

   public boolean isMatchFound()
   {
      return matchFound;
   }

   public void setMatchFound(boolean matchFound)
   {
      this.matchFound = matchFound;
   }

   public boolean isRequired()
   {
      return required;
   }

   public void setRequired(boolean required)
   {
      this.required = required;
   }

   public String getHeader()
   {
      return header;
   }

   public void setHeader(String header)
   {
      this.header = header;
   }

   public String getHeaderValue()
   {
      return headerValue;
   }

   public void setHeaderValue(String headerValue)
   {
      this.headerValue = headerValue;
   }

   public String getMatched()
   {
      return matched;
   }

   public void setMatched(String matchedValue)
   {
      this.matched = matchedValue;
   }

   public boolean isReplaced()
   {
      return replaced;
   }

   public void setReplaced(boolean replaced)
   {
      this.replaced = replaced;
   }

   @Override
   public String toString()
   {
      // Branch order sets precedence: a required result always uses the required-result message
      // with name, header and header value, even when a pattern and header are also set.
      if (isRequired())
      {
         return ResourceBundleWrapper.LOGGING.getString("REGEXFILTER_REQUIRED_RESULT",
             new String[]
                 {
                     getName(), getHeader(), getHeaderValue()
                 }
         );
      }
      else if (StringUtils.isEmpty((CharSequence) getPattern()))
      {
         // With an empty pattern, the name alone is returned, unlocalized.
         return getName();
      }
      else if (StringUtils.isEmpty((CharSequence) getHeader()))
      {
         // A pattern with no header uses the plain result message with name, pattern and target.
         return ResourceBundleWrapper.LOGGING.getString("REGEXFILTER_RESULT",
             new String[]
                 {
                     getName(), getPattern(), getTarget()
                 }
         );
      }
      else
      {
         // Header and value are joined into one argument: header Content-Type with value text/html
         // becomes Content-Type 'text/html', while an empty value leaves the bare header.
         String temp = getHeader();
         if (!StringUtils.isEmpty((CharSequence) getHeaderValue()))
         {
            temp += " '" + getHeaderValue() + "'";
         }
         return ResourceBundleWrapper.LOGGING.getString("REGEXFILTER_HEADER_MATCH",
             new String[]
                 {
                     getName(), getPattern(), temp,
                     getTarget()
                 }
         );
      }
   }
}
