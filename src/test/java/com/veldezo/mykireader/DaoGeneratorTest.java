/*
 * Runs MykiPlusDaoGenerator in a separate JVM from an empty temporary folder and checks the DAO
 * sources it writes under mykireader/src/main/java.
 */
package com.veldezo.mykireader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldezo.mykireader.generator.MykiPlusDaoGenerator;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DaoGeneratorTest {

    /** Runs the generator as its users do, from a folder holding mykireader/src/main/java/. */
    @Test
    public void theGeneratorWritesTheDaoClassesThatGenHolds() throws Exception {
        // The test expects output at a path relative to the working directory, so the source root
        // is created first and the child process starts in this folder.
        Path folder = Files.createTempDirectory("generator");
        Path out = folder.resolve("mykireader/src/main/java/com/veldezo/mykireader/gen");
        Files.createDirectories(folder.resolve("mykireader/src/main/java"));

        // Starts the generator with this JVM's java binary and classpath and discards its output;
        // an exit code of 0 means it completed.
        Process run = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), MykiPlusDaoGenerator.class.getName())
                .directory(folder.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, run.waitFor());

        for (String name : new String[]{"MykiCard", "MykiCardDao", "DaoSession"}) {
            assertTrue(Files.exists(out.resolve(name + ".java")));
        }
        // These three files must match the checked-in gen sources byte for byte, read relative to
        // the test's working directory, while the three above only need to exist.
        for (String name : new String[]{"User", "UserDao", "DaoMaster"}) {
            assertArrayEquals(name, Files.readAllBytes(Paths.get("src/main/java/com/veldezo/mykireader/gen", name + ".java")),
                    Files.readAllBytes(out.resolve(name + ".java")));
        }
    }
}
