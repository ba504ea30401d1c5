// Stand-in for the Paper server: the console start. Loads the plug-in jar, ticks 20 times a
// second and runs the lines read from standard input until "stop" or the end of input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

import standin.maps.StandInMaps;

public final class Console {
    private static final String END = "\0end";
    private final StandInServer server;

    private Console(StandInServer server) { this.server = server; }

    /** Usage: java -jar paper-standin-1.0-server.jar [--maps] [--dir FOLDER] PLUGIN.jar */
    public static void main(String[] args) throws Exception {
        File dir = new File("server");
        File jar = null;
        boolean maps = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--maps")) maps = true;
            else if (args[i].equals("--dir")) dir = new File(args[++i]);
            else jar = new File(args[i]);
        }
        if (jar == null) {
            System.err.println("Usage: java -jar paper-standin-1.0-server.jar [--maps] [--dir FOLDER] PLUGIN.jar");
            System.exit(2);
        }
        StandInServer server = new StandInServer(dir);
        server.echo = true;
        if (maps) StandInMaps.install(server);
        JavaPlugin plugin = server.loadPlugin(jar);
        server.enable(plugin);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                System.err.println("stdin: " + e);
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        Console console = new Console(server);
        long next = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick(1);
                next += 50_000_000L;
                continue;
            }
            if (line.equals(END) || line.trim().equals("stop")) break;
            try {
                console.run(line.trim());
            } catch (RuntimeException e) {
                System.out.println("[server] " + e);
            }
        }
        server.stop();
        System.out.println("[server] stopped");
    }

    /** Runs one console line. */
    void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split(" +");
        int colon = line.indexOf(": ");
        // A line such as p1: hi or p1: /help chats or runs a command as that online player;
        // Paper's console cannot act for a player.
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            StandInPlayer p = player(line.substring(0, colon));
            String said = line.substring(colon + 2);
            if (said.startsWith("/")) server.dispatch(p, said.substring(1)); else server.chat(p, said);
            return;
        }
        // join, quit, tp, move, look, setblock, break, place, use, attack and maps are handled
        // here. Paper sends each console line to its command dispatcher, and its own op and tp
        // commands differ from these. Any other line goes to dispatch as a console command.
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(player(w[1]));
            case "op" -> server.op(w[1]);
            case "tp" -> {
                StandInPlayer p = player(w[1]);
                World world = w.length > 5 ? server.getWorld(w[5]) : p.getWorld();
                float yaw = w.length > 6 ? Float.parseFloat(w[6]) : p.getLocation().getYaw();
                report("tp", p.teleport(new Location(world, d(w[2]), d(w[3]), d(w[4]), yaw, 0),
                        PlayerTeleportEvent.TeleportCause.COMMAND));
            }
            case "move" -> {
                StandInPlayer p = player(w[1]);
                float yaw = w.length > 5 ? Float.parseFloat(w[5]) : p.getLocation().getYaw();
                report("move", p.move(new Location(p.getWorld(), d(w[2]), d(w[3]), d(w[4]), yaw, 0)));
            }
            case "look" -> player(w[1]).lookAt(block(player(w[1]).getWorld(), w, 2));
            case "setblock" -> block(server.getWorld("world"), w, 1).setType(Material.valueOf(w[4]));
            case "break" -> report("break", player(w[1]).breakBlock(block(player(w[1]).getWorld(), w, 2)));
            case "place" -> report("place", player(w[1]).place(block(player(w[1]).getWorld(), w, 2), Material.valueOf(w[5])));
            case "use" -> report("use", player(w[1]).use(block(player(w[1]).getWorld(), w, 2)));
            case "attack" -> report("attack", player(w[1]).attack(player(w[2])));
            case "maps" -> server.getPlugins().stream().filter(StandInMap.class::isInstance)
                    .flatMap(m -> ((StandInMap) m).describe().stream()).forEach(l -> System.out.println("[maps] " + l));
            default -> server.dispatch(server.getConsoleSender(), line);
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = server.player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static Block block(World world, String[] w, int from) {
        return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static void report(String what, boolean done) {
        System.out.println("[server] " + what + (done ? " done" : " cancelled"));
    }
}

