package ir.weldetor;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric as a phone would, with the game server stand-in, from its
 * LAUNCHER activity, then takes commands from standard input, one a line, and prints the screen after
 * each: screen | type ID TEXT | click ID-or-TEXT [N] | back | wait SECONDS | quit.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone().launch();
        System.out.println("game server at " + phone.server.url());
        System.out.print(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split(" ", 3);
            try {
                switch (words[0]) {
                    case "quit":
                        phone.close();
                        return;
                    case "type":
                        phone.type(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "click":
                        String[] target = line.trim().substring(6).split(" (?=\\d+$)");
                        phone.click(target[0], target.length > 1 ? Integer.parseInt(target[1]) : 1);
                        break;
                    case "back":
                        phone.back();
                        break;
                    case "wait":
                        phone.waitFor(Double.parseDouble(words[1]));
                        break;
                    case "screen":
                    case "":
                        break;
                    default:
                        System.out.println("commands: screen | type ID TEXT | click ID-or-TEXT [N] | back | wait SECONDS | quit");
                }
            } catch (Throwable t) {
                System.out.println("! " + t);
            }
            System.out.print(phone.screen());
        }
        phone.close();
    }
}
