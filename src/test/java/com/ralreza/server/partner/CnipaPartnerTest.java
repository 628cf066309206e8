/*
 * Drives the eGov partner directly with hand-built SOAP messages. A request goes through the
 * BEFORE_ALL_TASKS stage and then onStateChange, which leave values from its header on the
 * ProcessState. A SOAP fault then goes through AFTER_ERROR_TEMPLATE with that same state, and the
 * funnel's bytes are replaced by an eGov error answer. The shared state carries the sender from
 * the first message into the second.
 */
package com.ralreza.server.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.partner.cnipa.CnipaPartner;
import com.ralreza.server.process.DataFunnel;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CNIPA eGov partner, made and loading its policy as PartnerManager.loadModule does after its licence check:
 * the request's eGov header is kept on the state and an error answer gets the eGov header with the exception.
 */
public class CnipaPartnerTest {

    /**
     * The namespace of the eGov header elements; the request binds its e: prefix to it.
     */
    private static final String EGOV = "http://www.cnipa.it/schemas/2003/eGovIT/Busta1_0/";

    @BeforeClass
    public static void startServer() throws Exception {
        GatewayTestServer.start();
    }

    @Test
    public void requestHeaderIsCapturedAndErrorAnswerFilled() throws Exception {
        CnipaPartner partner = new CnipaPartner();
        // The partner's own policy is enabled and stored through PartnerManager before any stage
        // is run.
        AbstractPartnerPolicy policy = partner.loadPolicy();
        policy.setEnabled(true);
        PartnerManager.getInstance().modifyPartnerPolicy(policy);

        String request = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/' xmlns:e='" + EGOV + "'><s:Header>"
                + "<e:Intestazione><e:IntestazioneMessaggio>"
                + "<e:Mittente><e:IdentificativoParte>ComuneA</e:IdentificativoParte></e:Mittente>"
                + "<e:Destinatario><e:IdentificativoParte>RegioneB</e:IdentificativoParte></e:Destinatario>"
                + "<e:ProfiloCollaborazione>EGOV_IT_ServizioSincrono</e:ProfiloCollaborazione>"
                + "<e:Servizio>Anagrafe</e:Servizio><e:Azione>cerca</e:Azione>"
                + "</e:IntestazioneMessaggio></e:Intestazione></s:Header><s:Body><cerca/></s:Body></s:Envelope>";
        ProcessState state = new ProcessState();
        partner.onProcessStage(new DataFunnel(request.getBytes(StandardCharsets.UTF_8), null), state, ProcessStage.BEFORE_ALL_TASKS);
        partner.onStateChange(state);
        // Values inside IntestazioneMessaggio become state attributes named after their elements;
        // Mittente holds the sender's IdentificativoParte, which is ComuneA.
        assertEquals("ComuneA", state.getAttributeAsString("Mittente"));
        assertEquals("Anagrafe", state.getAttributeAsString("Servizio"));

        DataFunnel error = new DataFunnel(("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><s:Fault>"
                + "<faultcode>s:Server</faultcode><faultstring>down</faultstring></s:Fault></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8), null);
        // Because the same state is passed in, the error answer can name ComuneA as a party even
        // though the fault message itself carries no header.
        partner.onProcessStage(error, state, ProcessStage.AFTER_ERROR_TEMPLATE);
        String answer = new String(error.getBytes(), StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("codiceEccezione=\"EGOV_IT_100\""));
        assertTrue(answer, answer.contains("<eGov_IT:IdentificativoParte>ComuneA</eGov_IT:IdentificativoParte>"));
        assertTrue(answer, answer.contains("EGOV_IT_001 - Formato Busta non corretto"));
    }
}
