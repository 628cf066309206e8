package com.ralreza.server.partner;

import com.ralreza.server.ManagerException;
import com.ralreza.server.idp.Sensor;
import com.ralreza.server.idp.IdpEntry;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.VirusScan;
import com.ralreza.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * This class is the base implementation of a partner plugin task implementation. It contains the respective logging and
 * TypedLogger instances and the required lifecycle methods to transition the implementation to a managed state. All
 * implementations should extend this class.
 *
 * @param <T>
 * 		an implementation of {@code AbstractPartnerPolicy} which contains the properties that the partner plugin will
 *                    be configured with.
 */
public abstract class AbstractPartnerTask< T extends AbstractPartnerPolicy > implements PartnerServiceContract< T > {
   /**
    * A default logger for operational messages.
    */
   protected static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
   /**
    * A default auditLogger to track user/task progress.
    */
   protected static final TypedLogger auditLogger = LoggingManager.getInstance().getAuditLogger();

   /**
    * Only isInitialized sets this flag; stop() leaves it unchanged.
    */
   private boolean started;

   @Override
   public boolean isInitialized() {
      // started is set only once start() returns and is cleared when start throws, so isActive
      // reports true only after a successful start.
      // Each call runs start() again; a ManagerException is not rethrown and shows up only as a
      // false return.
      try {
         start();
         started = true;
         return true;
      } catch ( ManagerException e ) {
         started = false;
         return false;
      }
   }

   @Override
   public boolean isActive() {
      return started;
   }

   @Override
   public abstract void start() throws ManagerException;

   @Override
   public void stop() {}

   @Override
   public abstract String getName();

   @Override
   public boolean requiresReporting() {
      return false;
   }

   @Override
   public void onNodeStart( DataFunnel dataFunnel, ProcessState state, QName qname ) {}

   @Override
   public void onNodeEnd( DataFunnel dataFunnel, ProcessState tracker ) {}

   @Override
   public void markFault( DataFunnel dataFunnel, ProcessState tracker ) {}

   @Override
   public List< String > getStageNames() {
      // A new empty list is built on every call, so a caller that adds to it affects no other
      // caller.
      return new ArrayList<>();
   }

   @Override
   public void onDirectoryNode( FSVirtualDirectoryNode dataNode ) {}

   @Override
   public void onStageStart( DataFunnel dataFunnel, ProcessState tracker ) {}

   @Override
   public void onStageEnd( DataFunnel dataFunnel, ProcessState tracker ) {}

   @Override
   public void onExportStart( DataFunnel dataFunnel, ProcessState tracker ) {}

   @Override
   public void reportExport( DataFunnel dataFunnel, ProcessState state ) throws DataFunnelExportException {}

   @Override
   public void reportSuccess( DataFunnel dataFunnel, ProcessState tracker ) throws DataFunnelExportException {}

   /**
    * isReady, isScanning, isRequired and requiresReporting all default to false until a subclass
    * overrides them.
    */
   @Override
   public boolean isReady() {
      return false;
   }

   @Override
   public String scanFile( DataFunnel dataFunnel, ProcessState tracker, VirusScan virusScan ) throws Exception {
      // The default returns null without reading the funnel or the scan.
      return null;
   }

   @Override
   public boolean isScanning() {
      return false;
   }

   @Override
   public void onSensorEvent( Sensor sensor, IdpEntry entry, ProcessState tracker ) {}

   @Override
   public boolean isRequired() {
      return false;
   }

   @Override
   public void onProcessStage( DataFunnel dataFunnel, ProcessState tracker, ProcessStage stage ) throws Exception {}

   @Override
   public void onStateChange( ProcessState state ) throws Exception {}

   /**
    * A helper method for identifying the data encoding.
    *
    * @param dataFunnel
    *       the DataFunnel being processed.
    * @param state
    *       the partner plugin state tracker for the DataFunnel being processed.
    * @return the Data encoding of the data from the DataFunnel.
    * @throws DataFunnelExportException
    *       if the encoding could not be resolved.
    */
   protected String describe( DataFunnel dataFunnel, ProcessState state ) throws DataFunnelExportException {
      // A DataFunnelExportException from resolving the encoding is not caught here and reaches the
      // caller.
      return XmlUtils.resolveEncoding( dataFunnel, state );
   }

   @Override
   public abstract T loadPolicy() throws ManagerException;
}
