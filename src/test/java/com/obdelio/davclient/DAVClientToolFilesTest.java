/*
 * Drives DAVClientTool in-process with command strings and checks the text it prints and the files
 * on the server and in the local directory. run executes its commands in order on one tool and
 * returns what they printed. execCommand returns false for a failing command, whose error appears
 * in output prefixed by "E:". Each test starts from files placed with serve on the server or local
 * on the client, and one test runs its commands in both UTF-8 and ISO-8859-1.
 */
package com.obdelio.davclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The remote file commands of DAVClientTool, and the local ones, against the Apache server.
 */
class DAVClientToolFilesTest extends ServerTestSupport
{
    /**
     * The long listing shows dates to the minute in local time, so expected dates are formatted
     * from the file's modification time the same way.
     */
    private static String minute(File file) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(file.lastModified()));
    }

    @Test
    void cdAndPwd() throws Exception {
        serve("dav/sub/deeper/x.txt", "x");
        DAVClientTool tool = tool("UTF-8");

        // cd with no path returns to the top collection /dav/.
        assertEquals("/dav/sub/deeper/\n/dav/sub/\n/dav/\n",
            run(tool, "cd sub/deeper", "pwd", "cd ..", "pwd", "cd", "pwd"));
        assertEquals("/dav/", tool.getCurrentCollection());
    }

    @Test
    void lsShortLongAndRecursive() throws Exception {
        serve("dav/a.txt", "AAAAAAAAAAAA");
        serve("dav/sub/b.txt", "B");
        DAVClientTool tool = tool("UTF-8");

        assertEquals("/dav/:\n  a.txt  sub/ \n", run(tool, "ls"));
        // The long listing right-aligns sizes and shows 0 for a collection.
        assertEquals("/dav/:\n" +
                     "   a.txt  12  " + minute(served("dav/a.txt")) + "\n" +
                     "   sub/    0  " + minute(served("dav/sub")) + "\n",
                     run(tool, "ls -l"));
        // -R lists each sub-collection after its parent, separated by an empty line.
        assertEquals("/dav/:\n  a.txt  sub/ \n\n/dav/sub/:\n  b.txt\n", run(tool, "ls -R"));
    }

    @Test
    void getFilesCollectionsAndSeveralSources() throws Exception {
        serve("dav/a.txt", "A");
        serve("dav/col/b.txt", "B");
        serve("dav/col/a/c.txt", "C");
        new File(localDir, "out").mkdir();
        String dir = localDir.getCanonicalPath();
        DAVClientTool tool = tool("UTF-8");

        // A single source goes into the current local directory, to a new name, or into an
        // existing directory. With several sources the last argument is the target directory, and
        // -r copies a whole collection into a new directory.
        assertEquals("", run(tool, "get a.txt", "get a.txt named.txt", "get a.txt out",
                                   "get -r col copy", "get a.txt col/b.txt out"));
        assertEquals("A", read(new File(localDir, "a.txt")));
        assertEquals("A", read(new File(localDir, "named.txt")));
        assertEquals("A", read(new File(localDir, "out/a.txt")));
        assertEquals("B", read(new File(localDir, "out/b.txt")));
        assertEquals("B", read(new File(localDir, "copy/b.txt")));
        assertEquals("C", read(new File(localDir, "copy/a/c.txt")));

        // Files first, then sub-collections.
        assertEquals("Creating directory \"" + dir + "/col\"...\n" +
                     "Downloading \"/dav/col/b.txt\" to \"" + dir + "/col/b.txt\"...\n" +
                     "Creating directory \"" + dir + "/col/a\"...\n" +
                     "Downloading \"/dav/col/a/c.txt\" to \"" + dir + "/col/a/c.txt\"...\n",
                     run(tool, "get -r -v col"));
    }

    @Test
    void putFilesTypeDirectoriesAndSeveralSources() throws Exception {
        local("a.txt", "A");
        local("b.txt", "B");
        local("d/x.txt", "X");
        local("d/e/y.txt", "Y");
        String dir = localDir.getCanonicalPath();
        DAVClientTool tool = tool("UTF-8");

        // -t sets the Content-Type sent with the PUT, as the access log shows. Quoting lets the
        // type hold a space and a parameter.
        assertEquals("", run(tool, "put a.txt", "put -t text/x-special a.txt typed.foo",
                                   "put -t \"text/plain; charset=utf-8\" a.txt typed.txt",
                                   "mkcol col", "put a.txt b.txt col", "put -r d"));
        assertEquals("A", read(served("dav/a.txt")));
        assertEquals("A", read(served("dav/typed.foo")));
        assertEquals("B", read(served("dav/col/b.txt")));
        assertEquals("Y", read(served("dav/d/e/y.txt")));
        String log = read(new File(HOME, "access.log"));
        assertTrue(log.contains("\"PUT /dav/typed.foo HTTP/1.1\" 201 text/x-special -\n"));
        assertTrue(log.contains("\"PUT /dav/typed.txt HTTP/1.1\" 201 text/plain; charset=utf-8 -\n"));

        // -v reports each collection before the files put into it.
        assertEquals("Creating collection \"/dav/col/d\"...\n" +
                     "Uploading \"" + dir + "/d/x.txt\" to \"/dav/col/d/x.txt\"...\n" +
                     "Creating collection \"/dav/col/d/e\"...\n" +
                     "Uploading \"" + dir + "/d/e/y.txt\" to \"/dav/col/d/e/y.txt\"...\n",
                     run(tool, "put -r -v d col"));
        assertEquals("X", read(served("dav/col/d/x.txt")));
    }

    @Test
    void mkcolRmcolAndDelete() throws Exception {
        local("a.txt", "A");
        DAVClientTool tool = tool("UTF-8");

        // Fills c1 and c3 so that rmcol and delete -r have collections with content to remove.
        assertEquals("", run(tool, "mkcol c1", "mkcol c1/c2", "put a.txt c1/c2/a.txt",
                                   "mkcol c3", "put a.txt c3/a.txt", "put a.txt x.txt",
                                   "put a.txt y.txt"));
        assertTrue(served("dav/c1/c2/a.txt").isFile());

        // rmcol removes a collection with its content, and rm accepts several files at once.
        assertEquals("", run(tool, "rmcol c1", "delete -r c3", "rm x.txt y.txt"));
        assertEquals(0, served("dav").list().length);
    }

    @Test
    void copyAndMove() throws Exception {
        serve("dav/a.txt", "A");
        serve("dav/b.txt", "B");
        serve("dav/src/s.txt", "S");
        DAVClientTool tool = tool("UTF-8");

        // -o lets a copy overwrite an existing target. -O copies src to the exact target path
        // rather than inside it, so s.txt lands directly in exact. With several sources the last
        // argument is the collection they go into.
        assertEquals("", run(tool, "mkcol col", "mkcol exact", "mkcol several",
                                   "copy a.txt col", "cp a.txt new.txt", "cp -o b.txt new.txt",
                                   "cp -r src col", "cp -O -r src exact",
                                   "cp a.txt b.txt several"));
        assertEquals("A", read(served("dav/col/a.txt")));
        assertEquals("B", read(served("dav/new.txt")));
        assertEquals("S", read(served("dav/col/src/s.txt")));
        assertEquals("S", read(served("dav/exact/s.txt")));
        assertEquals("B", read(served("dav/several/b.txt")));

        // Without -o, copy and move onto an existing file fail and leave that file unchanged.
        assertFalse(tool.execCommand("cp b.txt a.txt"));
        assertFalse(tool.execCommand("mv b.txt a.txt"));
        assertEquals("A", read(served("dav/a.txt")));

        // mv -O moves the content of src into moved itself, and several sources moved at once all
        // land in the last collection.
        assertEquals("", run(tool, "move new.txt col", "mv -o b.txt a.txt", "mkcol moved",
                                   "mv -O src moved", "mkcol into", "mv a.txt col/new.txt into"));
        assertEquals("S", read(served("dav/moved/s.txt")));
        assertEquals("B", read(served("dav/into/a.txt")));
        assertEquals("B", read(served("dav/into/new.txt")));
        assertFalse(served("dav/src").exists());
        assertFalse(served("dav/b.txt").exists());
    }

    @Test
    void quotedAndNonASCIINamesInEveryCommand() throws Exception {
        local("a b.txt", "A");
        // The same commands run with each encoding against a fresh server, with names containing
        // spaces quoted in single or double quotes.
        for (String encoding : new String[] { "UTF-8", "ISO-8859-1" }) {
            resetServer();
            DAVClientTool tool = tool(encoding);

            assertEquals("/dav/d é/:\n  café.txt  é f.txt \n/dav/d é/\n",
                run(tool, "mkcol 'd é'", "put 'a b.txt' 'd é/café.txt'",
                    "cp \"d é/café.txt\" 'd é/c d.txt'", "mv 'd é/c d.txt' 'd é/é f.txt'",
                    "get 'd é/é f.txt' 'got é.txt'", "ls 'd é'", "cd 'd é'", "pwd",
                    "rm café.txt", "cd", "rmcol 'd é'"));
            assertEquals("A", read(new File(localDir, "got é.txt")));
            assertEquals(0, served("dav").list().length);
        }
        // Both runs sent their paths percent-encoded, each in its encoding.
        String log = read(new File(HOME, "access.log"));
        assertTrue(log.contains("\"MKCOL /dav/d%20%C3%A9 HTTP/1.1\" 201"));
        assertTrue(log.contains("\"MKCOL /dav/d%20%E9 HTTP/1.1\" 201"));
    }

    @Test
    void errorsGiveTheirMessageAndFail() throws Exception {
        serve("dav/a.txt", "A");
        serve("dav/col/b.txt", "B");
        new File(localDir, "dir").mkdir();
        DAVClientTool tool = tool("UTF-8");
        // Each command fails before it changes anything, as the checks after the loop confirm.
        String[][] cases = {
            { "cd a.txt", "java.lang.IllegalArgumentException: \"/dav/a.txt\" is not a collection." },
            { "cd ../..", "java.lang.IllegalArgumentException: Invalid path \"../..\"." },
            { "delete col", "java.lang.IllegalArgumentException: \"/dav/col\" is a collection." },
            { "get nosuch",
              "com.obdelio.davclient.DAVException: Error for resource \"/dav/nosuch\": 404 (Not Found)" },
            { "rmcol a.txt", "java.lang.IllegalArgumentException: \"/dav/a.txt\" is not a collection." },
            { "put dir", "java.lang.IllegalArgumentException: \"" + localDir.getCanonicalPath() +
                         "/dir\" is a directory." },
            { "ls -x", "java.lang.IllegalArgumentException: Usage: ls [-l] [-R] [path]" },
            { "nosuch", "java.lang.IllegalArgumentException: Unknown command \"nosuch\"." },
            { "put nosuch.txt", "java.io.FileNotFoundException: " + localDir.getCanonicalPath() +
                                "/nosuch.txt (No such file or directory)" },
        };
        for (String[] c : cases) {
            // output collects everything the tool prints, so clearing it lets each case be checked
            // from its first line.
            output.setLength(0);
            assertFalse(tool.execCommand(c[0]), c[0]);
            assertTrue(output.toString().startsWith("E:" + c[1] + "\n"), output.toString());
        }
        assertEquals("B", read(served("dav/col/b.txt")));
        assertFalse(served("dav/nosuch.txt").exists());
        // The failed cd commands leave the current collection at /dav/.
        assertEquals("/dav/", tool.getCurrentCollection());
    }
}
