package com.ralreza.server.listener.jms;

import com.ralreza.util.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;

/**
 * Thread that opens the connections and session consumers of a listener 
 * and holds them until it is stopped.  
 */
public class JmsContextThread extends Thread
{
   
   /**
    * Owning listener.
    */
   private final JmsProxyListener owner;

   /**
    * List of JMS connections run by this thread.
    */
   private final List<Connection> connections;
   
   /**
    * Stores failure when creating connections during startup.
    */
   private Exception runException;
   
   /**
    * Stores failure when closing consumers, connections or the context.
    */
   private Throwable closeFailure;

   /**
    * Flag to show that the thread is in the process of starting.
    */
   private boolean starting;
   
   /**
    * Flag to show that the thread is in the process of stopping.
    */
   private boolean stopRequested;
   
   /**
    * List of asynchronous session consumers.
    */ 
   private List<JmsMessageListener> sessionConsumers;
   
   /**
    * JNDI context for this thread.
    */
   private Context context;
   
   private static final boolean debugEnabled=false;
   
   
   /**
    * @param owner
    */
   public JmsContextThread(JmsProxyListener owner)
   {
      // Get policy.
      AbstractJmsListenerPolicy policy=owner.getJmsPolicy();
      
      // Set thread name.
      setName("JNDI Context Thread - "+ManagedObjectUtil.describeWithName(policy));
      
      // Set as daemon thread.
      setDaemon(true);
      
      // Save owner.
      this.owner=owner;
      
      // Create list of thread listeners.
      sessionConsumers=new ArrayList<JmsMessageListener>();
      
      // Create list of connections.
      connections=new ArrayList<Connection>();
   }

   /**
    * Opens nConnections connections, each with nSessions consumers; for example, 2 × 3 gives 6
    * listeners. It signals after the first connection starts, holds in awaitStartup until
    * markStopped, then closes consumers, connections and context.
    */
   @Override
   public void run()
   {
      try
      {
         try
         {
            // Get policy.
            AbstractJmsListenerPolicy policy=owner.getJmsPolicy();
            
            // Get number of sessions.
            int nSessions=policy.getNumberOfSessions();
            
            // Get number of connections to create.
            int nConnections=policy.getNumberOfConnections();
            
            // Create connections.
            for(int j=0;j<nConnections;j++)
            {
               // Listed right after creation so cleanup closes it even if a later session fails.
               Connection conn=owner.createConnection();
               connections.add(conn);
               
               // Create set of listeners.
               for(int i=0;i<nSessions;i++)
               {
                  // Under CLIENT_ACKNOWLEDGE, delivery alone does not acknowledge a message;
                  // acknowledge must be called on it.
                  Session sessn=conn.createSession(false,Session.CLIENT_ACKNOWLEDGE);
                  MessageConsumer msgConsumer=sessn.createConsumer(owner.createDestination(sessn));
                  
                  JmsMessageListener msgListener=new JmsMessageListener(owner,sessn,msgConsumer);
                  // sessionConsumers is null once closeConsumers has run. Checking under the lock
                  // keeps a new listener out of a closed list and closes that listener instead.
                  synchronized(this)
                  {
                     // Did thread start to stop ?
                     if (sessionConsumers==null)
                     {
                        // Close the message listener.
                        msgListener.close();
                        
                        // Stop the context thread.
                        return;
                     }
                     
                     // Add listener to target list.
                     sessionConsumers.add(msgListener);
                  }
                  
                  // Attach to consumer.
                  msgConsumer.setMessageListener(msgListener);
               }
               
               // Started only after every consumer of this connection has its listener, so no
               // message is delivered before one exists.
               conn.setExceptionListener(owner);

               // Start the connection.
               conn.start();
               
               // Ready to stop ?
               synchronized(this)
               {
                  // A stop request ends creation of further connections. starting is set once,
                  // after the first connection, to wake the waiting thread.
                  if (stopRequested) break;
                  
                  // Started.
                  if (!starting)
                  {
                     starting=true;
                     
                     // Notify other thread.
                     notifyAll();
                  }
               }
            }
            
            // Get JNDI initial context.
            context=owner.getJndiContext();
         }
         // Absorb exception.
         catch(JmsProxyException|JMSException e)
         {
            synchronized(this)
            {
               // markStopped then clears starting, so awaitStartup returns at once and cleanup
               // runs.
               runException=e;
            }
            
            // Mark as stopped.
            markStopped();
         }
         finally
         {
            // Notify waiting thread and hold until stopped.
            awaitStartup();
         }
      }
      finally
      {
         // Close consumers.
         closeConsumers();
         
         // Close the connections.
         closeConnections();
         
         // Close the context.
         try
         {
            if(context!=null) context.close();
         }
         catch (Throwable e)
         {
            synchronized(this)
            {
               closeFailure=e;
            }
         }
      }
   }
   
   /**
    * Wakes any waiter, then blocks while starting is true. Only markStopped clears it, and
    * interrupts are ignored.
    */
   private void awaitStartup()
   {
      // Act on start state.
      synchronized(this)
      {
         // Notify other thread regardless.
         notifyAll();
         
         while(starting)
         {
            try
            {
               wait();
            }
            catch(InterruptedException e)
            {
            }
         }
      }
   }
   
   /**
    * A failing close does not stop the loop; closeFailure keeps the last failure.
    */
   public void closeConnections()
   {
      // Prune all connections.
      if (connections!=null)
      {
         for(Connection conn:connections)
         {
            try
            {
               // Close all queues that were opened.
               conn.close();
            }
            catch (Throwable e)
            {
               // Store exception into synchronized object for finally clause.
               synchronized(this)
               {
                  closeFailure=e;
               }
            }
         }
      }
   }
   
   /**
    * @return the runException
    */
   public synchronized Exception getRunException()
   {
      return runException;
   }
   
   /**
    * @return the closeFailure
    */
   public synchronized Throwable getCloseFailure()
   {
      return closeFailure;
   }

   /**
    * Mark the thread as stopped.
    */
   public synchronized void markStopped()
   {
      stopRequested=true;
      starting=false;
      notifyAll();
   }

   public void closeConsumers()
   {
      // ### Called from finally clause.
      if (sessionConsumers!=null)
      {
         for(JmsMessageListener l:sessionConsumers)
         {
            try
            {
               l.close();
            }
            catch (Throwable e)
            {
               // ### Absorb.
               closeFailure=e;
            }
         }
      }
      // Setting the list to null makes a registration still in progress in run close its listener
      // instead of adding it.
      sessionConsumers=null;
   }

   /**
    * @return the starting
    */
   public synchronized boolean isStarting()
   {
      return starting;
   }
   
}
