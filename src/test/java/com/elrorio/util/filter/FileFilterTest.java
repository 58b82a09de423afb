/*
 * Tests the file filters. DirectoryFilter and RegularFileFilter wrap a name filter and also select
 * by the kind of entry, MatcherFilter takes a glob, PatternFilter takes a compiled regex, and
 * StandardNameFilterFactory builds glob name filters. The filters are checked against real entries
 * of a temporary folder and against plain names.
 */
package com.elrorio.util.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileFilterTest {

  @Test
  void selectsDirectoriesAndFilesOfAFolderByName(@TempDir File dir) throws Exception {
    // s.txt is made a directory and sample a plain file, so each filter must check the kind as
    // well as the name. s* picks three directories but not the file sample, and .*\.txt picks
    // a.txt but neither the directory s.txt nor a.txt.bak.
    for (String name : new String[] {"src", "spool", "s.txt", "bin"}) assertTrue(new File(dir, name).mkdir());
    for (String name : new String[] {"sample", "a.txt", "a.txt.bak"}) assertTrue(new File(dir, name).createNewFile());
    assertEquals(Set.of("src", "spool", "s.txt"), names(dir, new DirectoryFilter(new MatcherFilter("s*"))));
    assertEquals(Set.of("a.txt"), names(dir, new RegularFileFilter(new PatternFilter(Pattern.compile(".*\\.txt")))));
    assertThrows(NullPointerException.class, () -> new RegularFileFilter(null));
  }

  @Test
  void globsMatchWholeNames() throws Exception {
    // ? stands for exactly one character and * for any run, and the whole name must match: ac
    // lacks the middle character and xabc has an extra leading one.
    NameFilter glob = new StandardNameFilterFactory().create("a?c*");
    assertTrue(glob.matches("abc"));
    assertTrue(glob.matches("abc.tar.gz"));
    assertFalse(glob.matches("ac"));
    assertFalse(glob.matches("xabc"));
  }

  /**
   * listFiles applies the filter to each entry, and the names are gathered into a set so that the
   * test does not depend on the listing order.
   */
  private static Set<String> names(File dir, FileFilter filter) {
    return Arrays.stream(dir.listFiles(filter)).map(File::getName).collect(Collectors.toSet());
  }
}
