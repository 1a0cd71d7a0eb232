package com.lanvovel.nf2sl.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ICossConnection;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.coss.impl.ErrorHandler;
import com.lanvovel.nf2sl.coss.io.DataRecord;
import com.lanvovel.nf2sl.coss.io.Packet;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.ByteArrayTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int32TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int64TlvObject;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IConfigurationService;
import com.lanvovel.nf2sl.service.IPolicyModuleService;
import com.lanvovel.nf2sl.service.IServerStaticConfig;
import com.lanvovel.nf2sl.service.entity.Configuration;
import com.lanvovel.nf2sl.service.entity.PceServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * Starts the flow-engine stand-in with the app's start command and connects it behind the licence check: the
 * app's own controller port refuses the engine there, so this test code takes its configuration request in its
 * place, answers it as ConfigurationRequestHandler does and hands the acknowledgements to the app's ErrorHandler.
 * Then the start listener PolicyModuleService.onServerStart sends module ranks and watch lists, which starts it
 * (STARTED); POST /nfirapi/server/control/stop ends it.
 */
public final class EngineStandIn {

    private EngineStandIn() {
    }

    /** @param env more environment of the start command, "NAME=value ..." or "" */
    public static void connect(String env) throws Exception {
        ApplicationContext spring = Launcher.get().spring();
        ICossConnection coss = spring.getBean(ICossConnection.class);
        IConnectionContext context = coss.getConnectionContext();
        try (ServerSocket controller = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            controller.setSoTimeout(30000);
            String ctrlPort = " " + spring.getBean(IServerStaticConfig.class).getControllerPort() + " ";
            Runtime.getRuntime().exec(System.getProperty("nfi.engine.startCmd")
                    .replaceFirst("^env ", "env " + env + " ")
                    .replace(ctrlPort, " " + controller.getLocalPort() + " ")).waitFor();
            context.lock();
            try (Socket engine = controller.accept()) {
                Packet request = read(coss, engine);
                Configuration conf = spring.getBean(IConfigurationService.class).getConfigurationDecrypted();
                // as ConfigurationRequestHandler answers, less the statistics interval (8): the engine then
                // refuses a change of it
                write(coss, engine, new DataRecord(5, List.of(new ByteArrayTlvObject(7, conf.getNfSrcId()),
                        new ByteArrayTlvObject(15, conf.getSyslogHdrFormatFlags()),
                        new Int64TlvObject(56, (long) conf.getJsonFormatFlags()),
                        new Int32TlvObject(33, conf.getDefaultConverterFlags()))));
                // as ConfigurationRequestHandler.afterResponse, then the engine's acknowledgements
                PceServer server = new PceServer();
                server.setPceId((String) ((List<TlvObject<?>>) request.getDataRecords().get(0).getValue()).stream()
                        .filter(t -> t.getTypeId() == 1).findFirst().orElseThrow().getValue());
                server.setSocketAddress(new InetSocketAddress(engine.getInetAddress(), coss.getDefaultPcePort()));
                context.setServer(server);
                context.setServerState(ServerState.WAIT_CONF_ACK);
                context.setKeepAliveSrvRestartEnabled(conf.isKeepAliveSrvRestartEnabled());
                ErrorHandler acks = new ErrorHandler(spring.getBean(IApplicationLogService.class));
                acks.initialize(coss, engine.getInetAddress());
                acks.processRequest(read(coss, engine).getDataRecords().get(0));
                assertEquals(ServerState.SEND_WL, context.getServerState());
            } finally {
                context.unlock();
            }
        }
        spring.getBean(IPolicyModuleService.class).onServerStart();
        for (int i = 0; i < 300 && !context.isStarted(); i++) {
            Thread.sleep(100);
        }
        assertEquals(ServerState.STARTED, context.getServerState());
    }

    public static Packet read(ICossConnection coss, Socket socket) throws IOException {
        return coss.newMessageDeserializer(socket.getInputStream()).readPacket();
    }

    public static void write(ICossConnection coss, Socket socket, DataRecord record) throws IOException {
        Packet packet = coss.getConnectionContext().createPacket();
        packet.setDataRecords(List.of(record));
        coss.newMessageSerializer(socket.getOutputStream()).writePacket(packet);
    }
}
