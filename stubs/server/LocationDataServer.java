/*
 * Stand-in for the location data server that VerifyLocationData posts to (the real one can't be
 * had). It serves a survey CSV: the data version on the first line, then one line per MAC heard at
 * a surveyed point (cmsId, longitude, latitude, floor, MAC, RSSI). It answers the check-version
 * request with the building's version and MAC list, and the slice download request with one zip
 * per requested MAC holding its fingerprint records: longitude x 1e6 (4), latitude x 1e6 (4),
 * floor (1), RSSI (1). Integers are big-endian.
 *
 * Run: java stubs/server/LocationDataServer.java stubs/survey.csv 8089
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LocationDataServer {

    private final int version;
    /** cmsId, then MAC, then that MAC's fingerprint records. */
    private final Map<String, Map<String, ByteArrayOutputStream>> survey = new TreeMap<>();

    private LocationDataServer(List<String> lines) throws IOException {
        version = Integer.parseInt(lines.get(0).trim());
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            String[] f = line.split(",");
            ByteArrayOutputStream records = survey.computeIfAbsent(f[0].trim(), k -> new TreeMap<>())
                    .computeIfAbsent(f[4].trim().toLowerCase(), k -> new ByteArrayOutputStream());
            DataOutputStream out = new DataOutputStream(records);
            out.writeInt((int) Math.round(Double.parseDouble(f[1]) * 1e6));
            out.writeInt((int) Math.round(Double.parseDouble(f[2]) * 1e6));
            out.writeByte(Integer.parseInt(f[3].trim()));
            out.writeByte(Integer.parseInt(f[5].trim()));
        }
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(Path surveyCsv, int port) throws IOException {
        LocationDataServer data = new LocationDataServer(Files.readAllLines(surveyCsv));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", data::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("location data server on 127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        // SOI 0, then EOI 1 for a check-version request, 0 for a slice download request.
        if (request[1] == 1) {
            checkVersion(request, out);
        } else {
            download(request, out);
        }
        byte[] body = ByteBuffer.allocate(8 + payload.size())
                .putInt(200).putInt(8 + payload.size()).put(payload.toByteArray()).array();
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** SOI, EOI, PCID, DataLen, IMEIIDLen, IMEIID, CMSIDLen, CMSID, WifiVersion, ... */
    private void checkVersion(byte[] request, DataOutputStream out) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(request, 8, request.length - 8);
        readString(in);
        String cmsId = readString(in);
        Map<String, ByteArrayOutputStream> macs = survey.get(cmsId);
        if (macs == null) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        out.writeByte(cmsId.getBytes().length);
        out.write(cmsId.getBytes());
        out.writeInt(version);
        out.writeByte(1); // algorithm type
        out.writeInt(macs.size());
        out.writeInt(macs.values().stream().mapToInt(ByteArrayOutputStream::size).sum());
        for (String mac : macs.keySet()) {
            out.write(macBytes(mac));
            out.writeByte(1); // status
        }
    }

    /**
     * SOI, EOI, PCID, DataLen, IMEIIDLen, IMEIID, CMSIDLen, CMSID, DownloadSizeThreshold, WifiMac,
     * WifiMacNumberInScan, WifiMacList, Longitude, Latitude, CheckSum. DataLen + 8 is the whole
     * length; the checksum is the XOR of all bytes before it.
     */
    private void download(byte[] request, DataOutputStream out) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(request);
        int length = (in.getShort(6) & 0xffff) + 8;
        in.position(8);
        readString(in);
        Map<String, ByteArrayOutputStream> macs = survey.getOrDefault(readString(in), Map.of());
        in.position(in.position() + 4 + 6);
        String[] requested = new String[in.getInt()];
        for (int i = 0; i < requested.length; i++) {
            byte[] mac = new byte[6];
            in.get(mac);
            in.get();
            requested[i] = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                    mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
        }
        int checkSumAt = in.position() + 8;
        byte xor = 0;
        for (int i = 0; i < checkSumAt && i < request.length; i++) {
            xor ^= request[i];
        }
        boolean valid = checkSumAt == length - 1 && checkSumAt < request.length && xor == request[checkSumAt];

        ByteArrayOutputStream files = new ByteArrayOutputStream();
        DataOutputStream filesOut = new DataOutputStream(files);
        int fileCount = 0;
        for (String mac : requested) {
            ByteArrayOutputStream records = macs.get(mac);
            if (!valid || records == null) {
                continue;
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream zipOut = new ZipOutputStream(zip)) {
                zipOut.putNextEntry(new ZipEntry(mac.replace(':', '_') + ".bin"));
                zipOut.write(records.toByteArray());
            }
            byte[] name = (mac.replace(':', '_') + ".zip").getBytes();
            filesOut.writeInt(name.length);
            filesOut.write(name);
            filesOut.writeInt(zip.size());
            filesOut.write(zip.toByteArray());
            fileCount++;
        }
        out.writeInt(version);
        out.writeInt(fileCount);
        out.write(files.toByteArray());
    }

    private static String readString(ByteBuffer in) {
        byte[] text = new byte[in.get() & 0xff];
        in.get(text);
        return new String(text);
    }

    private static byte[] macBytes(String mac) {
        byte[] bytes = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
