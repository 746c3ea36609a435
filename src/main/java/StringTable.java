/**
 * The texts of one table in one language, read from the resource /table_language.txt as id=text
 * lines.
 */
public final class StringTable extends SettingsStore {
    public StringTable(String table, String language) {
        // For table "menu" and language "en", this reads /menu_en.txt.
        super(new StringBuffer("/").append(table).append('_').append(language).append(".txt").toString());
    }

    /**
     * Ids are looked up as decimal text, so id 3 reads the line "3=...".
     */
    public final String get(int id) {
        return get(String.valueOf(id));
    }
}
