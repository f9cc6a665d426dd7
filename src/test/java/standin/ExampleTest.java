/*
 * Tests that the README's start, the example that does the host's part, prints real answers.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.orm.DataStore;

import org.junit.jupiter.api.Test;

class ExampleTest {

    @Test
    void exampleSignsInAndPrintsTheServicesAnswers() throws Exception {
        // System properties are copied here and put back in finally, whatever the example sets or
        // fails on.
        Properties settings = (Properties) System.getProperties().clone();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        // Empties the store, so the example starts with no records left by other tests.
        DataStore.clear();
        try {
            Example.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setProperties(settings);
        }
        // Each assertion passes the whole output as its message, so a failure shows what was
        // printed.
        String text = printed.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("save product instance: true, account dc1"), text);
        assertTrue(text.contains("current user: Alice"), text);
        assertTrue(text.contains("user agents: [agent01 at http://agents.example/a1]"), text);
        assertTrue(text.contains("save licence: true, orders at the gateway 1"), text);
        assertTrue(text.contains("agent01 licence after: true, seats 5"), text);
        assertTrue(text.contains("product form accounts: [dc1 Main center]"), text);
    }
}
