package com.ralreza.server.listener.jms;

import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DocIdentificationManager;

/**
 * One request handed from sendRequest to the connection pool. The caller waits on this object's
 * monitor until completed is set.
 */
public class JmsExchange
{
   
   private final ProcessState processState;
   
   private final DataFunnel dataFunnel;
   
   /**
    * Current context id. 
    */
   private final String documentId;
   
   /**
    * Current policy log configuration.
    */
   private final PolicyLogConfig logConfig;
   
   /**
    * Failure recorded while processing the exchange.
    */
   private Throwable failure;
   
   /**
    * Whether the exchange has completed.
    */
   private boolean completed;

   
   public JmsExchange(ProcessState processState,DataFunnel dataFunnel)
   {
      this.processState=processState;
      this.dataFunnel=dataFunnel;

      // Captured when constructed, on the thread that called sendRequest, so these values can be
      // read later from any thread.
      documentId=DocIdentificationManager.getContext();
      logConfig=TypedLogger.getPolicyConfig();

      completed=false;
   }

   /**
    * @return the processState
    */
   public ProcessState getProcessState()
   {
      return processState;
   }

   /**
    * @return the dataFunnel
    */
   public DataFunnel getDataFunnel()
   {
      return dataFunnel;
   }

   /**
    * @return the documentId
    */
   public String getDocumentId()
   {
      return documentId;
   }

   /**
    * @return the logConfig
    */
   public PolicyLogConfig getLogConfig()
   {
      return logConfig;
   }
   
   /**
    * Rethrows the recorded failure, if any.
    * 
    * @throws AbortException 
    */
   public void rethrowFailure() throws AbortException
   {
      // AbortException, RuntimeException and Error are rethrown unchanged. Any other throwable is
      // wrapped in an AbortException.
      if (failure!=null)
      {
         if(failure instanceof AbortException) throw (AbortException)failure;
         if(failure instanceof RuntimeException) throw (RuntimeException)failure;
         if(failure instanceof Error) throw (Error)failure;
         throw new AbortException(failure);
      }
   }

   /**
    * @param failure the failure to set
    */
   public void setFailure(Throwable failure)
   {
      this.failure=failure;
   }

   /**
    * This class does no locking itself. Reads and writes of this flag must hold this object's
    * monitor, as sendRequest does.
    */
   public boolean isCompleted()
   {
      return completed;
   }

   public void setCompleted(boolean completed)
   {
      this.completed=completed;
   }
}
