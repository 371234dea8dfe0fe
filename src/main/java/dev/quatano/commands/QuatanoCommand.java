package dev.quatano.commands;

import dev.quatano.Quatano;
import dev.quatano.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Handles /quatano. Every subcommand requires quatano.admin, and every path returns
 * true, so Bukkit never prints the plugin.yml usage text.
 */
public class QuatanoCommand implements CommandExecutor, TabCompleter {

    private final Quatano plugin;

    /**
     * Used only for tab completion; dispatch is the switch in onCommand, so a new subcommand has
     * to be added to both.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "help", "status", "clearlagg", "reload", "tps", "chunks",
            "memory", "ping", "top", "history", "freeze", "crasher"
    );

    public QuatanoCommand(Quatano plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Read on each call rather than cached, so a changed prefix shows after a reload; the
        // literal is used when the key is missing.
        String prefix = plugin.getConfig().getString("messages.prefix", "&8[&ePerfor&6mancez&8] ");

        if (!sender.hasPermission("quatano.admin")) {
            sender.sendMessage(Logger.color(prefix + "&cNo permission."));
            return true;
        }

        // The length check comes first so args[0] is only read when it exists.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender, prefix);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "status"    -> sendStatus(sender, prefix);
            case "clearlagg" -> doClearLagg(sender, prefix);
            case "reload"    -> doReload(sender, prefix);
            case "tps"       -> sendTPS(sender, prefix);
            case "chunks"    -> sendChunks(sender, prefix);
            case "memory"    -> sendMemory(sender, prefix);
            case "ping"      -> sendPing(sender, prefix);
            case "top"       -> sendTopChunks(sender, prefix);
            case "history"   -> sendHistory(sender, prefix);
            case "freeze"    -> sendFreezeStatus(sender, prefix);
            case "crasher"   -> sendCrasherStatus(sender, prefix);
            default          -> sendHelp(sender, prefix);
        }
        return true;
    }

    private void sendHelp(CommandSender sender, String prefix) {
        sender.sendMessage(Logger.color(prefix + "&ePerfor&6mancez &7Help"));
        sender.sendMessage(Logger.color("&8&m------------------------------------"));
        sender.sendMessage(Logger.color("&e/pz status    &7- Full server overview"));
        sender.sendMessage(Logger.color("&e/pz clearlagg &7- Manually clear lag now"));
        sender.sendMessage(Logger.color("&e/pz tps       &7- TPS (1m / 5m / 15m)"));
        sender.sendMessage(Logger.color("&e/pz chunks    &7- Loaded chunks per world"));
        sender.sendMessage(Logger.color("&e/pz memory    &7- JVM heap usage"));
        sender.sendMessage(Logger.color("&e/pz ping      &7- All player pings"));
        sender.sendMessage(Logger.color("&e/pz top       &7- Top laggiest chunks"));
        sender.sendMessage(Logger.color("&e/pz history   &7- Recent lag spike log"));
        sender.sendMessage(Logger.color("&e/pz freeze    &7- Frozen world status"));
        sender.sendMessage(Logger.color("&e/pz crasher   &7- Anti-crasher settings"));
        sender.sendMessage(Logger.color("&e/pz reload    &7- Reload config"));
        sender.sendMessage(Logger.color("&8&m------------------------------------"));
    }

    /**
     * Walks every loaded world and sums its entity list size and loaded chunk count, so the cost
     * grows with the number of entities and chunks on the server.
     */
    private void sendStatus(CommandSender sender, String prefix) {
        double tps = plugin.getTpsMonitor().getCurrentTPS();
        // The colour here comes from TPSMonitor, while sendTPS uses the local tpsColor thresholds
        // below.
        String tpsColor = plugin.getTpsMonitor().getTpsColor(tps);
        int totalEntities = 0, totalChunks = 0;

        for (World w : Bukkit.getWorlds()) {
            totalEntities += w.getEntities().size();
            totalChunks += w.getLoadedChunks().length;
        }

        sender.sendMessage(Logger.color(prefix + "&ePerfor&6mancez &7Status"));
        sender.sendMessage(Logger.color("&8&m------------------------------------"));
        // Two decimals, so 19.456 is shown as 19.46.
        sender.sendMessage(Logger.color("&7TPS:            " + tpsColor + String.format("%.2f", tps)));
        sender.sendMessage(Logger.color("&7Memory:         " + plugin.getMemoryManager().getMemoryStatus()));
        sender.sendMessage(Logger.color("&7Players:        &e" + Bukkit.getOnlinePlayers().size()));
        sender.sendMessage(Logger.color("&7Total entities: &e" + totalEntities));
        sender.sendMessage(Logger.color("&7Loaded chunks:  &e" + totalChunks));
        sender.sendMessage(Logger.color("&7Frozen worlds:  &e" + plugin.getWorldFreezeManager().getFrozenWorlds().size()));
        sender.sendMessage(Logger.color("&8&m------------------------------------"));
    }

    /**
     * Culling and chunk unloading run right away, in the command call. The two counts shown are
     * whatever scanAndCull and unloadStaleChunks return.
     */
    private void doClearLagg(CommandSender sender, String prefix) {
        sender.sendMessage(Logger.color(prefix + "&eCleaning up lag..."));
        int entities = plugin.getEntityManager().scanAndCull();
        int chunks = plugin.getChunkManager().unloadStaleChunks();
        // System.gc() only asks the JVM to collect; it may run later or not at all, for example
        // when explicit GC is disabled.
        System.gc();
        sender.sendMessage(Logger.color(prefix + "&aRemoved &e" + entities
                + " &aentities, unloaded &e" + chunks + " &astale chunks."));
    }

    /**
     * plugin.reload() also cancels and restarts all repeating tasks, not just re-reading the
     * config.
     */
    private void doReload(CommandSender sender, String prefix) {
        plugin.reload();
        sender.sendMessage(Logger.color(prefix + "&ePerfor&6mancez &aconfig reloaded!"));
    }

    /**
     * With Paper the array holds the 1, 5 and 15 minute averages; with the fallback it holds one
     * value, so only the 1m line appears. Shown values are capped at 20.0, so 20.03 prints as
     * 20.00, while the colour is chosen from the uncapped value.
     */
    private void sendTPS(CommandSender sender, String prefix) {
        double[] tpsArr = getTpsArray();
        sender.sendMessage(Logger.color(prefix + "&ePerfor&6mancez &7TPS"));
        if (tpsArr.length > 0) sender.sendMessage(Logger.color("&71m avg:  " + tpsColor(tpsArr[0]) + String.format("%.2f", Math.min(tpsArr[0], 20.0))));
        if (tpsArr.length > 1) sender.sendMessage(Logger.color("&75m avg:  " + tpsColor(tpsArr[1]) + String.format("%.2f", Math.min(tpsArr[1], 20.0))));
        if (tpsArr.length > 2) sender.sendMessage(Logger.color("&715m avg: " + tpsColor(tpsArr[2]) + String.format("%.2f", Math.min(tpsArr[2], 20.0))));
        // An empty array only comes from getTPS() returning null, because the fallback always
        // returns one element.
        if (tpsArr.length == 0) sender.sendMessage(Logger.color("&7TPS data unavailable on this server."));
    }

    private void sendChunks(CommandSender sender, String prefix) {
        sender.sendMessage(Logger.color(prefix + "&ePerfor&6mancez &7Chunks"));
        sender.sendMessage(Logger.color(plugin.getChunkManager().getStats()));
    }

    private void sendMemory(CommandSender sender, String prefix) {
        sender.sendMessage(Logger.color(prefix + "&ePerfor&6mancez &7Memory"));
        sender.sendMessage(Logger.color(plugin.getMemoryManager().getMemoryStatus()));
    }

    private void sendPing(CommandSender sender, String prefix) {
        sender.sendMessage(Logger.color(prefix + "&ePerfor&6mancez &7Pings"));
        sender.sendMessage(Logger.color(plugin.getPingGuard().getPingSummary()));
    }

    /**
     * The top-chunks and history texts are sent as the profiler builds them, with no prefixed
     * header line.
     */
    private void sendTopChunks(CommandSender sender, String prefix) {
        sender.sendMessage(Logger.color(plugin.getLagSpikeProfiler().getTopChunks()));
    }

    private void sendHistory(CommandSender sender, String prefix) {
        sender.sendMessage(Logger.color(plugin.getLagSpikeProfiler().getSpikeHistory()));
    }

    private void sendFreezeStatus(CommandSender sender, String prefix) {
        sender.sendMessage(Logger.color(prefix + "&ePerfor&6mancez &7World Freeze"));
        sender.sendMessage(Logger.color("&8&m------------------------------------"));
        if (plugin.getWorldFreezeManager().getFrozenWorlds().isEmpty()) {
            sender.sendMessage(Logger.color("&7No worlds are currently frozen."));
        } else {
            for (String w : plugin.getWorldFreezeManager().getFrozenWorlds()) {
                sender.sendMessage(Logger.color("  &7» &c" + w + " &7(frozen - no players)"));
            }
        }
        sender.sendMessage(Logger.color("&8&m------------------------------------"));
    }

    private void sendCrasherStatus(CommandSender sender, String prefix) {
        sender.sendMessage(Logger.color(prefix + "&ePerfor&6mancez &7Anti-Crasher"));
        sender.sendMessage(Logger.color("&8&m------------------------------------"));
        sender.sendMessage(Logger.color("&7Enabled:          &e" + plugin.getAntiCrasherManager().isEnabled()));
        sender.sendMessage(Logger.color("&7Max book pages:   &e" + plugin.getAntiCrasherManager().getMaxBookPages()));
        sender.sendMessage(Logger.color("&7Max page length:  &e" + plugin.getAntiCrasherManager().getMaxBookPageLength()));
        sender.sendMessage(Logger.color("&7Max chat length:  &e" + plugin.getAntiCrasherManager().getMaxChatLength()));
        sender.sendMessage(Logger.color("&7Max sign length:  &e" + plugin.getAntiCrasherManager().getMaxSignLineLength()));
        sender.sendMessage(Logger.color("&8&m------------------------------------"));
    }

    // Paper exposes getTPS() on the server; fall back to the plugin's own measurement otherwise
    private double[] getTpsArray() {
        try {
            Method m = Bukkit.getServer().getClass().getMethod("getTPS");
            double[] result = (double[]) m.invoke(Bukkit.getServer());
            return result != null ? result : new double[0];
        } catch (Exception ignored) {
            return new double[]{plugin.getTpsMonitor().getCurrentTPS()};
        }
    }

    /**
     * Maps TPS to a colour code: 18 and above green, 15 to under 18 yellow, 10 to under 15 red,
     * below 10 dark red. For example 16.5 gives &e.
     */
    private String tpsColor(double tps) {
        if (tps >= 18.0) return "&a";
        if (tps >= 15.0) return "&e";
        if (tps >= 10.0) return "&c";
        return "&4";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed. The typed text is lowercased and matched as a
        // prefix against the lowercase names, so "T" gives "tps" and "top", and an empty argument
        // gives all twelve.
        if (args.length == 1) {
            List<String> matches = new ArrayList<>();
            for (String s : SUBCOMMANDS) {
                if (s.startsWith(args[0].toLowerCase())) matches.add(s);
            }
            return matches;
        }
        // An empty list, unlike null, makes Bukkit show no suggestions at all instead of its
        // default player-name list.
        return new ArrayList<>();
    }
}
