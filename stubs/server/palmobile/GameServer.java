package palmobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game's server, the servlet that the MIDlet posts to: it keeps accounts,
 * uploaded characters and mail in memory, on this machine. A request's fields are joined by
 * the client's separator, its code first; the answer's first field is that code plus one.
 *
 * A registration code (註冊碼) is bought: the stand-in holds no paid code and answers every
 * code as unpaid. Only a test's own call to addPaidCode adds one.
 *
 * The field maps are data files: stubs/server/maps/MAP/ holds the fields of the answers 822
 * to 872 one a line, and the tile sheet (831.png) and battle image (881.png) sent as raw bytes.
 * The items those maps serve are the ones a mail can carry, known by their index.
 *
 * Run from the project's folder with: java stubs/server/palmobile/GameServer.java [port]
 */
public class GameServer {
    static final String SEPARATOR = "\u001f";
    static final Path MAPS = Paths.get("stubs", "server", "maps");

    private final HttpServer http;
    private final Set<String> paidCodes = new HashSet<>();
    /** account number: name, gender, password */
    private final Map<String, String[]> accounts = new HashMap<>();
    /** account number: the fields of its last upload */
    private final Map<String, List<String>> characters = new HashMap<>();
    /** account number: the fields of each mail sent to it */
    private final Map<String, List<List<String>>> mail = new HashMap<>();
    /** item index: its seven fields */
    private final Map<String, List<String>> items = new HashMap<>();
    private int lastAccount = 10000000;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    private GameServer(int port) throws IOException {
        try (DirectoryStream<Path> maps = Files.newDirectoryStream(MAPS)) {
            for (Path map : maps) {
                List<String> f = Files.readAllLines(map.resolve("862.txt"));
                for (int i = 1; i < f.size(); i += 7)
                    items.put(f.get(i), f.subList(i, i + 7));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** A test's own call: a registration code that has been bought. */
    public synchronized void addPaidCode(String code) {
        paidCodes.add(code);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split(SEPARATOR, -1);
        byte[] answer;
        if (request[0].equals("831") || request[0].equals("881"))
            answer = Files.readAllBytes(MAPS.resolve(request[2]).resolve(request[0] + ".png"));
        else synchronized (this) {
            answer = String.join(SEPARATOR, answer(request)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private List<String> answer(String[] f) throws IOException {
        List<String> a = new ArrayList<>();
        a.add(String.valueOf(Integer.parseInt(f[0]) + 1));
        switch (f[0]) {
        case "101": // code, name, gender, password
            if (!paidCodes.remove(f[1]))
                return fail(a, "註冊碼無效或尚未付費");
            String account = String.valueOf(++lastAccount);
            accounts.put(account, new String[] {f[2], f[3], f[4]});
            return ok(a, account);
        case "121": // account, password
            if (!accounts.containsKey(f[1]) || !accounts.get(f[1])[2].equals(f[2]))
                return fail(a, "帳號或密碼錯誤");
            return ok(a, characters.containsKey(f[1]) ? "1" : "0");
        case "401": // code, account
            if (!accounts.containsKey(f[2]) || !paidCodes.remove(f[1]))
                return fail(a, "註冊碼無效或尚未付費");
            return ok(a);
        case "1001": // account, item count, the save's fields
            if (!accounts.containsKey(f[1]))
                return fail(a, "帳號不存在");
            characters.put(f[1], Arrays.asList(f).subList(2, f.length));
            return ok(a);
        case "1011": // account
            List<String> saved = characters.get(f[1]);
            if (saved == null)
                return fail(a, "伺服器上沒有角色");
            ok(a);
            a.addAll(saved.subList(0, 18));
            a.addAll(saved.subList(20, saved.size()));
            return a;
        case "501": // sender, text, recipient, the index of an attached item
            if (!accounts.containsKey(f[3]))
                return fail(a, "收件者不存在");
            List<String> letter = new ArrayList<>(Arrays.asList(f[2], f[1], LocalDate.now().toString()));
            if (f.length > 4) {
                letter.add("0");
                letter.addAll(items.get(f[4]));
            } else {
                letter.add("1");
            }
            mail.computeIfAbsent(f[3], k -> new ArrayList<>()).add(letter);
            return ok(a);
        case "301": // account
            List<List<String>> box = mail.getOrDefault(f[1], new ArrayList<>());
            a.add(String.valueOf(box.size()));
            box.forEach(a::addAll);
            return a;
        case "801": // account, map
            if (!accounts.containsKey(f[1]) || !Files.isDirectory(MAPS.resolve(f[2])))
                return fail(a, "無法下載這張地圖");
            return ok(a);
        case "821": // account, map: 822 the layout, 842 the events, 852 the texts, 862 the items, 872 the monsters
        case "841":
        case "851":
        case "861":
        case "871":
            a.addAll(Files.readAllLines(MAPS.resolve(f[2]).resolve(a.get(0) + ".txt")));
            return a;
        default:
            return fail(a, "未知的要求");
        }
    }

    private static List<String> ok(List<String> answer, String... fields) {
        answer.add("0");
        answer.addAll(Arrays.asList(fields));
        return answer;
    }

    private static List<String> fail(List<String> answer, String reason) {
        answer.add("1");
        answer.add(reason);
        return answer;
    }
}
