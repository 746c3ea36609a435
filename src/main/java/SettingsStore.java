/*
 * Reads the whole resource, decodes it as UTF-8 and stores each line's text before the first '='
 * as key and the rest as value; get returns null for an absent key. An IOException leaves the
 * table empty.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Plain key=value lines from a resource in the jar, by default the game's settings. A "\n" in a
 * value stands for a line break.
 */
public class SettingsStore {
    private Hashtable values = new Hashtable();

    public SettingsStore() {
        this("/settings.txt");
    }

    protected SettingsStore(String resource) {
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                int equals = text.indexOf('=', start);
                // Lines without '=' or beginning with it are skipped; later '=' signs stay in the
                // value.
                if (equals > start && equals < end) {
                    StringBuffer value = new StringBuffer();
                    for (int i = equals + 1; i < end; ++i) {
                        // Backslash-n becomes a line break and carriage returns are dropped, so
                        // files with CRLF line ends still give clean values.
                        if (text.charAt(i) == '\\' && i + 1 < end && text.charAt(i + 1) == 'n') {
                            value.append('\n');
                            ++i;
                        } else if (text.charAt(i) != '\r') {
                            value.append(text.charAt(i));
                        }
                    }
                    values.put(text.substring(start, equals), value.toString());
                }
                // A last line without a newline ends at the end of the text.
                start = end + 1;
            }
        } catch (IOException e) {
        }
    }

    public final String get(String key) {
        return (String) values.get(key);
    }
}
