/*
 * Turns a resource file into a list of string arrays, one per line that is not a comment.
 */
package rs.lib.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a comma-separated data file that ships beside a class; lines starting with # are comments.
 */
public class DataFile {
    public static List<String[]> read(Class<?> owner, String name) {
        List<String[]> rows = new ArrayList<>();
        // A relative name resolves against the owner class's package, as Class.getResourceAsStream
        // does; try-with-resources closes the reader.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(owner.getResourceAsStream(name), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#")) {
                    // The limit -1 keeps trailing empty fields: "a,," gives a, "" and "". A blank
                    // line is not skipped and yields one empty field.
                    rows.add(line.split(",", -1));
                }
            }
        } catch (IOException e) {
            // Read failures surface as an unchecked exception, so callers need no throws clause.
            throw new RuntimeException(e);
        }
        return rows;
    }
}
