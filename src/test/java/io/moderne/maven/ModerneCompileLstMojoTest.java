/*
 * Checks repositoryRoot: with no .git entry above the execution directory it returns that
 * directory itself, and once an ancestor holds a .git entry it returns that ancestor.
 */
package io.moderne.maven;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;

public class ModerneCompileLstMojoTest {

    @Test
    public void repositoryRootIsNearestAncestorWithGitEntry() throws Exception {
        Path root = Files.createTempDirectory("repository");
        Path executionRoot = Files.createDirectories(root.resolve("a/b"));
        assertEquals(executionRoot, ModerneCompileLstMojo.repositoryRoot(executionRoot));

        // A plain file named .git is enough; it need not be a directory.
        Files.createFile(root.resolve(".git"));
        assertEquals(root, ModerneCompileLstMojo.repositoryRoot(executionRoot));
    }
}
