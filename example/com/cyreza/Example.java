/*
 * Runs the component from a text script inside a Robolectric-built screen. It builds a Form, or a
 * ReplForm when asked, creates the component on it and prints every event the component raises. It
 * then reads the script line by line, sends the first word of each line to the matching block and
 * prints any result. At the end the screen is torn down, so listeners registered for its
 * destruction are told.
 */
package com.cyreza;

import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.ReplForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: a screen (a Form, or with -Dcompanion=true the Companion's ReplForm) that creates
 * the component and runs the blocks file named by -Dblocks, one block a line, a word and its argument.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Boolean.getBoolean reads the system property "companion", and only the text "true" (any
        // case) picks ReplForm; setup() takes the activity through create, start and resume.
        ActivityController<? extends Form> controller = Boolean.getBoolean("companion")
                ? Robolectric.buildActivity(ReplForm.class).setup()
                : Robolectric.buildActivity(Form.class).setup();
        Form screen = controller.get();
        TaifunSqlite sqlite = new TaifunSqlite(screen);
        // Only the first event argument is printed, as "eventName: arg".
        screen.eventHandler = (component, eventName, args) -> System.out.println(eventName + ": " + args[0]);
        // With -Dblocks unset, the script is read from example/blocks.txt.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("blocks", "example/blocks.txt")))) {
            // A limit of 2 keeps spaces inside the argument, so "Execute SELECT * FROM t" splits
            // into "Execute" and "SELECT * FROM t".
            String[] block = line.split(" ", 2);
            String argument = block.length > 1 ? block[1] : null;
            System.out.println("> " + line);
            switch (block[0]) {
                case "Execute":
                    System.out.println(sqlite.Execute(argument));
                    break;
                case "IgnoreHeader":
                    // A bare "IgnoreHeader" prints the current setting. "IgnoreHeader true" sets
                    // it, and parseBoolean turns any other text into false.
                    if (argument == null) {
                        System.out.println(sqlite.IgnoreHeader());
                    } else {
                        sqlite.IgnoreHeader(Boolean.parseBoolean(argument));
                    }
                    break;
                case "Import":
                    sqlite.Import(argument);
                    break;
                case "Export":
                    sqlite.Export(argument);
                    break;
                default:
                    System.out.println("unknown block: " + block[0]);
            }
        }
        // The lifecycle is ended in Android's order before the activity is destroyed.
        controller.pause().stop().destroy();
    }
}
