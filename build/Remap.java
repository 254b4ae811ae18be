/*
 * Rewrites each .class file under the folder named by the first argument, in place. ASM's
 * ClassRemapper maps every class name that starts with a listed old prefix to its new prefix. All
 * paths are collected and the walk is closed before any file is rewritten.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/** Rewrites the old support library's class names to androidx in every class file under a folder. */
public class Remap {
    /**
     * Pairs of old and new internal-name prefixes. The first matching pair wins, so their order
     * counts.
     */
    private static final String[][] PREFIXES = {
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/widget/", "androidx/core/widget/"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/annotation/", "androidx/annotation/"},
    };

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (String[] prefix : PREFIXES) {
                    if (name.startsWith(prefix[0])) {
                        // Only the prefix is swapped: android/support/annotation/NonNull becomes
                        // androidx/annotation/NonNull.
                        return prefix[1] + name.substring(prefix[0].length());
                    }
                }
                return name;
            }
        };
        List<Path> classes;
        try (Stream<Path> files = Files.walk(Paths.get(args[0]))) {
            classes = files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : classes) {
            // Flags 0 recompute no frames or stack sizes; renaming leaves the code's shape as it
            // was read.
            ClassWriter writer = new ClassWriter(0);
            new ClassReader(Files.readAllBytes(file)).accept(new ClassRemapper(writer, remapper), 0);
            Files.write(file, writer.toByteArray());
        }
    }
}
