// Stand-in for the host platform's attachment file service: files under a local root directory.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * A path such as "/tenant/doc/a.pdf" names the file root/tenant/doc/a.pdf. The root is the system
 * property {@code gai.attachment.root} (read on each call), by default the folder
 * "gai-attachments" under java.io.tmpdir. A path leading outside the root is refused.
 */
public class FileService {

    FileService() {
    }

    /**
     * Opens the stored file; a missing file throws UncheckedIOException.
     */
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException("attachment not readable: " + path, e);
        }
    }

    /**
     * Deletes the stored file if it exists.
     */
    public void delete(String path) {
        try {
            Files.deleteIfExists(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException("attachment not deletable: " + path, e);
        }
    }

    /**
     * Stores the stream's bytes under the path (replacing any file there).
     */
    public void upload(String path, InputStream in) {
        Path file = resolve(path);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("attachment not writable: " + path, e);
        }
    }

    private static Path resolve(String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("empty attachment path");
        }
        Path root = Paths.get(System.getProperty("gai.attachment.root",
                Paths.get(System.getProperty("java.io.tmpdir"), "gai-attachments").toString()))
                .toAbsolutePath().normalize();
        String relative = path.trim();
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        Path file = root.resolve(relative).normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            throw new IllegalArgumentException("attachment path outside the root: " + path);
        }
        return file;
    }
}
