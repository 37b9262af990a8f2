package com.example.scord.scord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the stand-in devices answer from stubs/devices.txt, ActivityLEsp runs in
 * Robolectric, and what its list shows once every device has answered is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Path Devices = Paths.get("stubs/devices.txt");
        try (DeviceStandIn StandIn = new DeviceStandIn(Devices)) {
            Phone P = new Phone();
            int Count = Files.readAllLines(Devices).size();
            P.await(() -> P.Service.GetLMsgIP() != null && P.Service.GetLMsgIP().size() >= Count);
            System.out.println("The device list shows:");
            for (String Line : P.shown()) {
                System.out.println(Line);
            }
        }
    }
}
