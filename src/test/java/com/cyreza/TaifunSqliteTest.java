/*
 * Robolectric tests of the component's blocks, each starting from a fresh screen made by open.
 * open records every dispatched event in errors and seeds table t with the single row (1, 'x').
 * The tests check the text that Execute returns (a header and rows, "done", or "ERROR: …") and
 * header suppression. They also check export and import round trips through relative,
 * leading-slash and "//" asset paths, the Companion's external-storage layout, and that the
 * database is closed when the screen is destroyed. An empty errors list means the component raised
 * no event.
 */
package com.cyreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.ReplForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaifunSqliteTest {
    private final List<String> errors = new ArrayList<>();
    /**
     * Kept so that a test can drive the screen's lifecycle after open returns.
     */
    private ActivityController<? extends Form> controller;

    private TaifunSqlite open(Class<? extends Form> screenClass) {
        controller = Robolectric.buildActivity(screenClass).setup();
        // The handler is set before the component is created, so events raised while it is being
        // built are recorded too.
        controller.get().eventHandler = (component, eventName, args) -> errors.add(eventName + ": " + args[0]);
        TaifunSqlite sqlite = new TaifunSqlite(controller.get());
        sqlite.Execute("CREATE TABLE t (a, b)");
        sqlite.Execute("INSERT INTO t VALUES (1, 'x')");
        return sqlite;
    }

    @Test
    public void selectReturnsHeaderAndRowsAsText() {
        TaifunSqlite sqlite = open(Form.class);
        sqlite.Execute("INSERT INTO t VALUES (NULL, 3.0), ('p,q', 'y')");
        // NULL becomes an empty field, 3.0 stays "3.0", a value holding a comma is quoted, and
        // rows are joined by "\n" with no trailing newline.
        assertEquals("a,b\n1,x\n,3.0\n\"p,q\",y", sqlite.Execute("select * from t"));
    }

    @Test
    public void otherStatementsReturnDoneAndFailuresReturnErrorText() {
        TaifunSqlite sqlite = open(Form.class);
        assertEquals("done", sqlite.Execute("UPDATE t SET a = 2"));
        assertEquals("a\n2", sqlite.Execute("SELECT a FROM t"));
        // Failures come back as returned text and are not raised as events, as the empty errors
        // list below confirms.
        assertTrue(sqlite.Execute("INSERT INTO missing VALUES (1)").startsWith("ERROR: no such table: missing"));
        assertTrue(sqlite.Execute("SELECT * FROM missing").startsWith("ERROR: no such table: missing"));
        assertEquals(List.of(), errors);
    }

    @Test
    public void ignoreHeaderLeavesOutTheHeader() {
        TaifunSqlite sqlite = open(Form.class);
        sqlite.IgnoreHeader(true);
        assertEquals("1,x", sqlite.Execute("SELECT * FROM t"));
        // With the header off and no matching rows, the result is the empty string.
        assertEquals("", sqlite.Execute("SELECT * FROM t WHERE a = 5"));
    }

    @Test
    public void exportThenImportBringsTheDataBack() {
        TaifunSqlite sqlite = open(Form.class);
        sqlite.Export("backup/one.db");
        // A leading "/" is read against external storage, which is why the full external-storage
        // path imports the same file further on.
        sqlite.Export("/two.db");
        sqlite.Execute("DELETE FROM t");
        sqlite.Import("backup/one.db");
        assertEquals("a,b\n1,x", sqlite.Execute("SELECT * FROM t"));
        sqlite.Execute("DELETE FROM t");
        sqlite.Import(Environment.getExternalStorageDirectory() + "/two.db");
        assertEquals("a,b\n1,x", sqlite.Execute("SELECT * FROM t"));
        sqlite.Execute("INSERT INTO t VALUES (2, 'y')");
        sqlite.Export("three.db");
        sqlite.Import("backup/one.db");
        sqlite.Execute("INSERT INTO t VALUES (3, 'z')");
        // Import replaces the whole database and does not merge into it. Row 3, added after
        // three.db was written, is gone, and rows 1 and 2 come back.
        sqlite.Import("three.db");
        assertEquals("a,b\n1,x\n2,y", sqlite.Execute("SELECT * FROM t"));
        assertEquals(List.of(), errors);

        sqlite.Import("nowhere.db");
        // A "//" path names assets, which can't be written, so export there raises ErrorOccurred
        // instead.
        sqlite.Export("//x.db");
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).contains("nowhere.db"));
        assertEquals("ErrorOccurred: Sorry, can't export to assets.", errors.get(1));
    }

    @Test
    public void importFromAssetsReplacesTheData() {
        TaifunSqlite sqlite = open(Form.class);
        // "//seed.db" is read from assets, and its fruit table replaces everything, including t.
        sqlite.Import("//seed.db");
        assertEquals("name,price\napple,1.5\npear,2.0\n\"plum, red\",", sqlite.Execute("SELECT * FROM fruit"));
        assertTrue(sqlite.Execute("SELECT * FROM t").startsWith("ERROR: no such table: t"));

        sqlite.Import("//missing.db");
        // For a missing asset, the event's message is the file name alone.
        assertEquals(List.of("ErrorOccurred: missing.db"), errors);
    }

    @Test
    public void companionKeepsItsFilesOnExternalStorage() {
        TaifunSqlite sqlite = open(ReplForm.class);
        File appInventor = new File(Environment.getExternalStorageDirectory(), "AppInventor");
        // The Companion keeps its database under AppInventor/databases on external storage. Its
        // assets are in AppInventor/assets, so a file exported there can be imported back as
        // "//saved.db".
        assertTrue(new File(appInventor, "databases/TaifunSqlite.db").isFile());
        sqlite.Export("/AppInventor/assets/saved.db");
        sqlite.Execute("DELETE FROM t");
        sqlite.Import("//saved.db");
        assertEquals("a,b\n1,x", sqlite.Execute("SELECT * FROM t"));
        assertEquals(List.of(), errors);
    }

    @Test
    public void destroyingTheScreenClosesTheDatabase() {
        TaifunSqlite sqlite = open(Form.class);
        // Destroying the screen tells its listeners, after which the component's Execute is
        // expected to throw IllegalStateException.
        controller.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> sqlite.Execute("SELECT * FROM t"));
    }
}
