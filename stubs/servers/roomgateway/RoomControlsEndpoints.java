package roomgateway;

import com.tornelia.icedroidplus.stubs.IcsServer;

/**
 * Points the ICS stand-in's remote settings at the room-gateway stand-in: roomControlsUrl is the address of one
 * gateway started for the process (the sample hotel's settings name the room, roomControlsRoom).
 */
public final class RoomControlsEndpoints {
    private static RoomGatewayServer gateway;

    private RoomControlsEndpoints() {
    }

    public static synchronized void register(IcsServer ics) throws Exception {
        if (gateway == null) {
            gateway = new RoomGatewayServer(0);
        }
        ics.data.getAsJsonObject("settings").addProperty("roomControlsUrl", gateway.baseUrl());
    }
}
