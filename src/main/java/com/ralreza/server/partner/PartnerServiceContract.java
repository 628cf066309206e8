/*
 * Defines the callbacks a partner module implements, typed by the policy class it loads.
 * Implementations are started and stopped and report their readiness and enablement. They receive
 * hooks as a request moves through nodes, stages, export, success or fault, and may also handle
 * virus scans, directory nodes and sensor events.
 */
package com.ralreza.server.partner;

import com.ralreza.server.ManagerException;
import com.ralreza.server.idp.IdpEntry;
import com.ralreza.server.idp.Sensor;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.VirusScan;

import java.util.List;

import javax.xml.namespace.QName;

/*
 * Lifecycle and processing hooks of a partner module
 */
public interface PartnerServiceContract<T extends AbstractPartnerPolicy> {

    boolean isInitialized();

    boolean isActive();

    void start() throws ManagerException;

    void stop();

    String getName();

    boolean requiresReporting();

    void onNodeStart(DataFunnel df, ProcessState ps, QName q) throws Exception;

    void onNodeEnd(DataFunnel df, ProcessState ps) throws Exception;

    void markFault(DataFunnel df, ProcessState ps) throws Exception;


    List<String> getStageNames();

    void onDirectoryNode(FSVirtualDirectoryNode virtualDirectoryNode) throws Exception;

    void onStageStart(DataFunnel df, ProcessState ps) throws Exception;


    void onStageEnd(DataFunnel df, ProcessState ps) throws Exception;

    void onExportStart(DataFunnel df, ProcessState ps) throws Exception;

    /**
     * reportExport and reportSuccess may throw only DataFunnelExportException; most other
     * processing hooks may throw any Exception.
     */
    void reportExport(DataFunnel df, ProcessState ps) throws DataFunnelExportException;


    void reportSuccess(DataFunnel df, ProcessState ps) throws DataFunnelExportException;

    boolean isReady();

    boolean isEnabled();

    /**
     * @param df a DataFunnel to scan
     * @param ps ProcessState
     * @param scan VirusScan to be called
     * @throws Exception on scan failure
     */
    String scanFile(DataFunnel df, ProcessState ps, VirusScan scan) throws Exception;

    boolean isScanning();

    /**
     * Unlike the other processing hooks, this declares no checked exception.
     */
    void onSensorEvent(Sensor iSensor, IdpEntry iEntry, ProcessState ps);


    boolean isRequired();

    void onProcessStage(DataFunnel df, ProcessState ps, ProcessStage processStage) throws Exception;

    void onStateChange(ProcessState ps) throws Exception;

    /**
     * @return the loaded policy
     * @throws ManagerException if it cannot be loaded
     */
    T loadPolicy() throws ManagerException;
}
