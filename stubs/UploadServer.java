// A stand-in for the upload server that an app names in each task's url, for trying the upload
// service on this machine. It takes the multipart/form-data POSTs that Network.uploadFileJSON sends,
// stores each file part under DIR by its file name, prints the form fields, and answers JSON:
// result 2 with a msg naming what it stored, or result -1 with a msg saying why nothing was stored.
// Run with the JDK alone: java stubs/UploadServer.java PORT DIR (it listens on 127.0.0.1 only).

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String answer = store(exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestBody().readAllBytes(), dir);
            System.out.println("answer " + answer);
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port + "/, storing under " + dir.getAbsolutePath());
    }

    static String store(String type, byte[] body, File dir) throws IOException {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0)
            return answer(-1, "not a multipart/form-data request");
        String delimiter = "--" + type.substring(b + "boundary=".length());
        // one char a byte, so an index in the text is the same offset in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<String> stored = new ArrayList<>();
        int at = text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
            int next = text.indexOf("\r\n" + delimiter, at);
            int headEnd = text.indexOf("\r\n\r\n", at);
            if (next < 0 || headEnd < 0 || headEnd > next)
                return answer(-1, "malformed multipart body");
            String head = text.substring(at, headEnd);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            String fileName = value(head, "filename");
            if (fileName != null) {
                File file = new File(dir, new File(fileName).getName());
                Files.write(file.toPath(), content);
                stored.add(file.getName() + " (" + content.length + " bytes)");
            } else {
                System.out.println("field " + value(head, "name") + " = " + new String(content, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
        if (stored.isEmpty())
            return answer(-1, "no file part in the request");
        return answer(2, "stored " + String.join(", ", stored));
    }

    static String value(String head, String key) {
        Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static String answer(int result, String msg) {
        return "{\"result\":" + result + ",\"msg\":\"" + msg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }
}
