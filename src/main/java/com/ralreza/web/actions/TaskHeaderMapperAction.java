/*
 * Backs the web pages that edit a protocol header mapper task, an ordered list of entries that
 * each map a source header to a target header and can be enabled or disabled. execute reads the
 * mapping's parameter to pick delete, enable, disable or move, then hands off to the superclass
 * for the common task handling. Each of these operations loads the mapper, changes its entry list
 * and stores it again with TaskListManager.modifyTask. populateTask turns the stored entries back
 * into form rows for display.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.IdentifyHeaderCondition;
import com.ralreza.server.process.task.ProtocolHeaderMapper;
import com.ralreza.server.process.task.ProtocolHeaderMapperEntry;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskHeaderMapperForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class TaskHeaderMapperAction extends AbstractTaskAction {

   @Override
   public final ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
      // The mapping parameter names the sub-action, so one class serves several configured paths.
      // An unrecognised value just falls through to the superclass.
      ActionErrors errors = WebUtils.getOrCreateErrors( request );
      final String action = mapping.getParameter();
      final TaskHeaderMapperForm headerMapperForm = (TaskHeaderMapperForm) form;
      if( "delete".equals( action ) ) {
         delete( headerMapperForm, errors );
      } else if( "enable".equals( action ) ) {
         toggleStatus( headerMapperForm, errors, true );
      } else if( "disable".equals( action ) ) {
         toggleStatus( headerMapperForm, errors, false );
      } else if( "move".equals( action ) ) {
         move( request, headerMapperForm, errors );
      }

      // The entry changes above are already stored through modifyTask before the superclass runs,
      // so it works with the modified mapper.
      ActionForward forward = super.execute( mapping, form, request, response );
      String forwardPath = forward.getPath();
      // After an apply that leads on to the new-entry page, the task reference name is added to
      // the query string, URL-encoded as UTF-8, so that page knows which mapper to add to. The
      // forward is copied rather than changed in place.
      if( "/newHeaderMapperEntry2.do".equals( forwardPath ) && "apply".equals( action ) ) {
         ActionForward newForward = new ActionForward( forward );
         newForward.setPath( forwardPath + "?taskReferenceName=" + UrlEncoder.encodeUtf8( headerMapperForm.getTaskReferenceName() ) );
         forward = newForward;
      }
      return forward;
   }

   @Override
   protected final void populateTask( TaskForm form, ActionErrors errors, HttpServletRequest request, AbstractTask task ) throws Exception {
      TaskHeaderMapperForm mapperForm = (TaskHeaderMapperForm) form;
      ProtocolHeaderMapper mapper = (ProtocolHeaderMapper) task;
      populateHeaderTable( mapper, mapperForm );
   }

   /**
    * A null mapper leaves the form's header rows as they were.
    */
   private void populateHeaderTable( ProtocolHeaderMapper mapper, TaskHeaderMapperForm form ) {
      if( mapper != null ) {
         List<ProtocolHeaderMapperEntry> entries = mapper.getEntries();
         List<TaskHeaderMapperForm.MapperEntry> formEntries = new ArrayList<TaskHeaderMapperForm.MapperEntry>();
         for( int i = 0; i < entries.size(); i++ ) {
            ProtocolHeaderMapperEntry entry = entries.get( i );
            TaskHeaderMapperForm.MapperEntry formEntry = new TaskHeaderMapperForm.MapperEntry();
            // Arrows are suppressed at the ends. For three entries, index 0 shows only down, index
            // 1 shows both and index 2 shows only up; a single entry shows neither.
            boolean displayUpArrow = i > 0;
            boolean displayDownArrow = i < entries.size() - 1;

            IdentifyHeaderCondition.ValueType sourceType = entry.getSourceType();
            formEntry.setSourceType( sourceType.toString() );
            // Source names of a password value type are replaced by asterisks, so the secret is
            // never written into the form.
            formEntry.setSourceName( sourceType.isPassword() ? "********" : entry.getSourceName() );
            formEntry.setTargetType( entry.getTargetType().toString() );
            formEntry.setTargetName( entry.getTargetName() );
            formEntry.setEnabled( entry.isEnabled() );

            formEntry.setDisplayDownArrow( displayDownArrow );
            formEntry.setDisplayUpArrow( displayUpArrow );
            formEntries.add( formEntry );
         }
         form.setHeaders( formEntries );
      }
   }

   @Override
   protected final void saveTask( TaskForm form, ActionErrors errors, HttpServletRequest request, TaskList taskList, AbstractTask task ) throws Exception {
      super.saveTask( form, errors, request, taskList, task );
   }

   /**
    * Selected values are row indexes in the order populateHeaderTable produced them.
    */
   private void delete( TaskHeaderMapperForm form, ActionErrors errors ) {
      try {
         ProtocolHeaderMapper mapper = (ProtocolHeaderMapper) getTask( form, errors, getTaskList( form ) );
         String[] delIndexes = form.getSelectedHeaders();

         Set<Integer> skip = new TreeSet<Integer>();
         List<ProtocolHeaderMapperEntry> headers = mapper.getEntries();
         List<ProtocolHeaderMapperEntry> newHeaders = new ArrayList<ProtocolHeaderMapperEntry>( headers.size() );
         TaskListManager taskManager = TaskListManager.getInstance();

         // With nothing selected, a global message is added and the mapper is left unchanged.
         if( delIndexes == null || delIndexes.length == 0 ) {
            errors.add( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage( "common.error.nothingSelected" ) );
            return;
         }

         // A non-numeric index throws here and is reported through the catch below. The TreeSet
         // drops duplicate selections.
         for( String index : delIndexes )
            skip.add( new Integer( index ) );

         // The list is rebuilt without the skipped rows. For entries [A, B, C] with "0" and "2"
         // selected, only [B] remains. Indexes outside the list match nothing and are ignored.
         for( int i = 0; i < headers.size(); i++ )
            if( ! skip.contains( i ) )
               newHeaders.add( headers.get( i ) );

         mapper.setEntries( newHeaders );
         taskManager.modifyTask( mapper );

      }
      catch( Exception e ) {
         WebUtils.addError( errors, e );
      }
   }

   private void toggleStatus( TaskHeaderMapperForm form, ActionErrors errors, boolean enable ) {
      try {
         ProtocolHeaderMapper mapper = (ProtocolHeaderMapper) getTask( form, errors, getTaskList( form ) );
         String[] indexes = form.getSelectedHeaders();

         Set<Integer> skip = new TreeSet<Integer>();
         List<ProtocolHeaderMapperEntry> headers = mapper.getEntries();
         TaskListManager taskManager = TaskListManager.getInstance();

         if( indexes == null || indexes.length == 0 ) {
            errors.add( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage( "common.error.nothingSelected" ) );
            return;
         }

         for( String index : indexes )
            skip.add( new Integer( index ) );

         // Entries are switched in place. Selected indexes past the end of the list are ignored,
         // and the mapper is stored even if none matched.
         for( int i = 0; i < headers.size(); i++ )
            if( skip.contains( i ) ) {
               ProtocolHeaderMapperEntry header = headers.get( i );
               header.setEnabled( enable );
            }

         taskManager.modifyTask( mapper );

      }
      catch( Exception e ) {
         WebUtils.addError( errors, e );
      }
   }

   private void move( HttpServletRequest request, TaskHeaderMapperForm form, ActionErrors errors ) {
      try {
         // A missing or non-numeric headerIndex makes parseInt throw, which is turned into a form
         // error.
         int headerIndex = Integer.parseInt( request.getParameter( "headerIndex" ) );
         // Any direction other than "up" moves the entry down.
         boolean up = "up".equals( request.getParameter( "direction" ) );
         TaskListManager taskManager = TaskListManager.getInstance();
         // The mapper is looked up by its reference name through the manager rather than through
         // the form's task list.
         ProtocolHeaderMapper mapper = (ProtocolHeaderMapper) taskManager.getTask( form.getTaskReferenceName() );

         List<ProtocolHeaderMapperEntry> headers = mapper.getEntries();
         if( headerIndex >= 0 && headerIndex < headers.size() ) {
            ProtocolHeaderMapperEntry header = headers.get( headerIndex );
            int newIndex;
            if( up )
               newIndex = headerIndex - 1;
            else
               newIndex = headerIndex + 1;

            // Moving the first entry up or the last one down gives an index outside the list, so
            // nothing is swapped, but the mapper is still stored. For example, index 2 moved up
            // swaps entries 1 and 2.
            if( newIndex >= 0 && newIndex < headers.size() ) {
               // swap
               ProtocolHeaderMapperEntry toMove = headers.get( newIndex );
               headers.set( headerIndex, toMove );
               headers.set( newIndex, header );
            }
            taskManager.modifyTask( mapper );
         }

         // Fills in the owning task list when the request carried none, so later handling can find
         // it.
         if( StringUtils.isEmpty( form.getTaskListReferenceName() ) )
            form.setTaskListReferenceName( mapper.getTaskListReferenceName() );
      }
      catch( Exception e ) {
         WebUtils.addError( errors, e );
      }
   }

   @Override
   protected AbstractTask createTask( TaskForm form, ActionErrors errors ) throws Exception {
      // New tasks created through this action start as an empty ProtocolHeaderMapper.
      return new ProtocolHeaderMapper();
   }
}
