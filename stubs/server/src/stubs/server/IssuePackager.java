/*
 * Stand-in for the magazine platform's issue packaging (see MagazineServer): each issue's package
 * is made at start by zipping its folder data/issues/<id>/ (book.json and its HTML pages), with the
 * files at the root of the zip.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class IssuePackager {

    /** A fixed time on every entry, so the same folder always gives the same bytes and size. */
    private static final long ENTRY_TIME = 1704067200000L;

    private IssuePackager() {
    }

    static byte[] zip(Path folder) throws IOException {
        if (!Files.isRegularFile(folder.resolve("book.json"))) {
            throw new IOException("No book.json in " + folder);
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                ZipEntry entry = new ZipEntry(folder.relativize(file).toString().replace('\\', '/'));
                entry.setTime(ENTRY_TIME);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
