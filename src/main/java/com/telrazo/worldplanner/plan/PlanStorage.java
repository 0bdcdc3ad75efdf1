package com.telrazo.worldplanner.plan;

import com.telrazo.worldplanner.WorldPlanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.FileUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Reads and writes {@link WorldPlan}s as compressed {@code .wplan} NBT files inside the
 * {@code worldplanner} folder of the game directory.
 *
 * <p>A plan that has not been saved yet has no file; it becomes a file on its first save, named
 * after the plan.
 */
public final class PlanStorage {
    public static final String EXTENSION = ".wplan";

    private PlanStorage() {}

    /**
     * The folder need not exist. Reads treat a missing folder as having no plans, and save creates
     * it.
     */
    public static Path directory() {
        return FMLPaths.GAMEDIR.get().resolve("worldplanner");
    }

    /** All plan files, in file-name order. */
    public static List<Path> listFiles() {
        Path dir = directory();
        // A missing folder is the normal state before the first save, so it gives an empty list
        // rather than an error.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> stream = Files.list(dir)) {
            // Every path sits in the same folder, so sorting whole paths sorts them by file name.
            return stream.filter(path -> path.getFileName().toString().endsWith(EXTENSION))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            WorldPlanner.LOGGER.error("Could not list plans in {}", dir, e);
            return List.of();
        }
    }

    /** Every readable plan, sorted by name. Unreadable files are logged and skipped. */
    public static List<WorldPlan> loadAll() {
        Path dir = directory();
        if (!Files.isDirectory(dir)) return List.of();
        List<WorldPlan> plans = new ArrayList<>();
        try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(path -> path.getFileName().toString().endsWith(EXTENSION))
                    .sorted()
                    .forEach(path -> {
                        WorldPlan plan = load(path);
                        if (plan != null) plans.add(plan);
                    });
        } catch (IOException e) {
            WorldPlanner.LOGGER.error("Could not list plans in {}", dir, e);
        }
        // Listing order only fixes the load order. The result is ordered by plan name, ignoring
        // case, so the file names do not matter here.
        plans.sort(Comparator.comparing(plan -> plan.name().toLowerCase()));
        return plans;
    }

    public static @Nullable WorldPlan load(Path path) {
        try {
            // The read has no size cap.
            var tag = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
            WorldPlan plan = WorldPlan.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
            // The plan keeps its source path, so later saves overwrite this file instead of making
            // a new one. It has just been read, so it matches the disk and starts clean.
            plan.setFile(path);
            plan.clearDirty();
            return plan;
        } catch (Exception e) {
            WorldPlanner.LOGGER.error("Could not read plan {}", path, e);
            return null;
        }
    }

    /** Saves the plan in place, creating its file on first save. @return whether the save succeeded. */
    public static boolean save(WorldPlan plan) {
        try {
            Path dir = directory();
            Files.createDirectories(dir);
            Path target = plan.file();
            // A file name is picked only on the first save, from the plan name and not yet taken
            // in the folder, so two plans with one name never share a file. After that the plan
            // keeps the path and saves back there whatever its name becomes.
            if (target == null) {
                target = dir.resolve(FileUtil.findAvailableName(dir, plan.name(), EXTENSION));
                plan.setFile(target);
            }
            Tag tag = WorldPlan.CODEC.encodeStart(NbtOps.INSTANCE, plan).getOrThrow();
            // The plan codec encodes to a compound tag. Anything else throws here and counts as a
            // failed save.
            NbtIo.writeCompressed((CompoundTag) tag, target);
            // The plan is marked clean only after the write has succeeded.
            plan.clearDirty();
            return true;
        } catch (Exception e) {
            WorldPlanner.LOGGER.error("Could not save plan {}", plan.name(), e);
            return false;
        }
    }

    /** Deletes the plan's file. A plan that was never saved has nothing to delete, which counts as done. */
    public static boolean delete(WorldPlan plan) {
        Path file = plan.file();
        if (file == null) return true;
        try {
            // A file that is already gone still counts as deleted.
            Files.deleteIfExists(file);
            return true;
        } catch (IOException e) {
            WorldPlanner.LOGGER.error("Could not delete plan {}", file, e);
            return false;
        }
    }

    /** Creates an empty plan and saves it; null if the save failed. */
    public static @Nullable WorldPlan create(String name, int size) {
        // A blank name becomes "New Plan"; any other name is trimmed first.
        WorldPlan plan = WorldPlan.create(name.isBlank() ? "New Plan" : name.trim(), size);
        return save(plan) ? plan : null;
    }
}
