/*
 * Renders a link to one task list and loads the "fs-utils" JavaScript module after rendering. Its
 * parameters hold the task list, an id, a count, a process-all flag and an optional task list
 * group. getHref builds the link from the task list's reference name. When a group is given,
 * getHref also adds the group to the link.
 */
package com.ralreza.web.tapestry.components;

import com.ralreza.server.process.task.TaskList;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;

import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public class TaskListDisplay
{
   @Environmental
   private JavaScriptSupport javaScriptSupport;

   @Parameter
   private boolean _processAll;

   @Parameter
   private TaskList _taskList;

   @Parameter
   private String _id;

   @Parameter
   private int _count;

   @Parameter
   private String taskListGroup;

   public int getCount()
   {
      return _count;
   }

   public void setCount( final int count )
   {
      _count = count;
   }

   public boolean isProcessAll()
   {
      return _processAll;
   }

   public void setProcessAll( final boolean processAll )
   {
      _processAll = processAll;
   }

   public TaskList getTaskList()
   {
      return _taskList;
   }

   public void setTaskList( final TaskList taskList )
   {
      _taskList = taskList;
   }

   public String getId()
   {
      return _id;
   }

   public void setId( final String id )
   {
      _id = id;
   }

   public String getHref()
   {
      // The reference name is URL-encoded as UTF-8, so characters such as spaces or '&' in it
      // can't break the query string.
      StringBuilder sb = new StringBuilder( "showTaskList.do?referenceName=" );
      sb.append( UrlEncoder.encodeUtf8( _taskList.getReferenceName() ) );

      // Null and empty groups both leave the link with the reference name alone. Otherwise
      // source=taskListGroup and the encoded group name are appended.
      if( !StringUtils.isEmpty( taskListGroup ) )
      {
         sb.append( "&source=taskListGroup" ).append( "&taskListGroup=" )
            .append( UrlEncoder.encodeUtf8( taskListGroup ) );
      }

      return sb.toString();
   }

   @AfterRender
   void addJavaScript()
   {
      javaScriptSupport.require( "fs-utils" );
   }
}
