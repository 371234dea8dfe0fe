// Stand-in for the server API.
package org.bukkit.inventory.meta;

import java.util.List;

/**
 * An interface in Bukkit.
 */
public class BookMeta {

    private final List<String> pages;

    public BookMeta(List<String> pages) {
        this.pages = pages;
    }

    public List<String> getPages() { return pages; }
}
