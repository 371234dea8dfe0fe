package dev.quatano.managers;

import dev.quatano.Quatano;
import dev.quatano.utils.Logger;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Anti-Crasher Manager.
 * <p>
 * Blocks data that could cause server instability, memory leaks, or crashes:
 * - Oversized chat messages
 * - Books with excessive page counts or overlong pages
 * - Signs with oversized lines
 * </p>
 */
public class AntiCrasherManager {

    private final Quatano plugin;
    private boolean enabled;

    // Limits
    private int maxBookPages;
    private int maxBookPageLength;
    private int maxChatLength;
    private int maxSignLineLength;
    private int maxItemNbtSize;

    // Behaviour
    private boolean kickOnViolation;
    private boolean logViolations;

    public AntiCrasherManager(Quatano plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Reloads anti-crasher settings from the configuration file.
     */
    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("anti-crasher.enabled", true);
        this.maxBookPages = plugin.getConfig().getInt("anti-crasher.max-book-pages", 100);
        this.maxBookPageLength = plugin.getConfig().getInt("anti-crasher.max-book-page-length", 256);
        this.maxChatLength = plugin.getConfig().getInt("anti-crasher.max-chat-length", 256);
        this.maxSignLineLength = plugin.getConfig().getInt("anti-crasher.max-sign-line-length", 80);
        this.maxItemNbtSize = plugin.getConfig().getInt("anti-crasher.max-item-nbt-size", 32767);
        this.kickOnViolation = plugin.getConfig().getBoolean("anti-crasher.kick-on-violation", true);
        this.logViolations = plugin.getConfig().getBoolean("anti-crasher.log-violations", true);
    }

    /**
     * Checks if a chat message violates length limits.
     *
     * @return true if the event should be cancelled
     */
    public boolean checkChat(Player player, String message) {
        // When disabled, every check passes, even when called directly.
        if (!enabled)
            return false;

        // -1 disables a limit; any other value, including 0, is enforced. A limit of 0 blocks
        // every non-empty message.
        if (maxChatLength != -1 && message.length() > maxChatLength) {
            handleViolation(player, "oversized chat packet (" + message.length() + " chars)");
            return true;
        }
        return false;
    }

    /**
     * Checks if book pages violate size limits.
     *
     * @return true if the event should be cancelled
     */
    public boolean checkBook(Player player, List<String> pages) {
        if (!enabled)
            return false;

        // Page count is checked before page lengths, so only the first violation found is
        // reported.
        if (maxBookPages != -1 && pages.size() > maxBookPages) {
            handleViolation(player, "book with too many pages (" + pages.size() + ")");
            return true;
        }

        if (maxBookPageLength != -1) {
            // Stops at the first overlong page; with the default of 256, a 300-character page
            // cancels the edit.
            for (String page : pages) {
                if (page.length() > maxBookPageLength) {
                    handleViolation(player, "book page too long (" + page.length() + " chars)");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if sign lines violate size limits.
     *
     * @return true if the event should be cancelled
     */
    public boolean checkSign(Player player, String[] lines) {
        if (!enabled)
            return false;
        // -1 disables sign checks entirely.
        if (maxSignLineLength == -1)
            return false;

        for (String line : lines) {
            // Null lines are skipped rather than counted as violations.
            if (line != null && line.length() > maxSignLineLength) {
                handleViolation(player, "sign line too long (" + line.length() + " chars)");
                return true;
            }
        }
        return false;
    }

    /**
     * Logs before any kick, so the player's name is recorded even when the player is disconnected.
     */
    private void handleViolation(Player player, String reason) {
        if (logViolations) {
            Logger.warn("&cAnti-Crasher: &f" + player.getName() + " &7triggered violation: " + reason);
        }
        // Bypass only skips the kick; the violation is still logged and the event is still
        // cancelled.
        if (kickOnViolation && !player.hasPermission("quatano.bypass.anticheat")) {
            String message = Logger.color("&cYou were disconnected for sending invalid data.");
            // Chat is checked on an async thread, where a kick is refused, so the kick waits for
            // the main thread.
            if (Bukkit.isPrimaryThread()) {
                player.kickPlayer(message);
            } else {
                plugin.getServer().getScheduler().runTask(plugin, () -> player.kickPlayer(message));
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMaxBookPages() {
        return maxBookPages;
    }

    public int getMaxBookPageLength() {
        return maxBookPageLength;
    }

    public int getMaxChatLength() {
        return maxChatLength;
    }

    public int getMaxSignLineLength() {
        return maxSignLineLength;
    }
}
