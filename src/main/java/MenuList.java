/**
 * The main menu: seven entries from table "menu", one of them highlighted.
 */
public final class MenuList {
    private String[] items = new String[7];
    private int selected;

    public MenuList() {
        // Reads ids 0 to 6 of the menu table in the language named by the settings resource.
        StringTable strings = new StringTable("menu", new SettingsStore().get("language"));
        for (int i = 0; i < items.length; ++i) {
            items[i] = strings.get(i);
        }
    }

    public final void moveUp() {
        // Adding the length before subtracting keeps the index non-negative, so up from entry 0
        // wraps to 6.
        selected = (selected + items.length - 1) % items.length;
    }

    public final void moveDown() {
        selected = (selected + 1) % items.length;
    }

    /**
     * Stores the index as given, without wrapping.
     */
    public final void select(int index) {
        selected = index;
    }

    public final int getSelected() {
        return selected;
    }

    public final String getItem(int index) {
        return items[index];
    }

    public final void setItem(int index, String text) {
        items[index] = text;
    }

    public final int size() {
        return items.length;
    }
}
