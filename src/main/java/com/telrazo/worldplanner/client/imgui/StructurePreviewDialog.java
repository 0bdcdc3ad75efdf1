/*
 * Shows a modal ImGui popup with a rotatable, zoomable 3D preview of one sampled structure. open()
 * stores the key and requests the popup, then starts an asynchronous build through
 * StructurePreviews.build. Each draw() call opens the popup if requested and polls the build. When
 * the build is done, it takes the sample and message and uploads any geometry as the mesh. The
 * viewport does not render directly: it records a closure into SceneLayer to replay later. close()
 * releases the mesh and discards any unfinished build, and it runs once the popup stops being
 * open.
 */
package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.preview.StructurePreviewMesh;
import com.telrazo.worldplanner.client.preview.StructurePreviews;
import com.telrazo.worldplanner.client.preview.StructureSampler;

import imgui.ImDrawList;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.flag.ImGuiButtonFlags;
import imgui.flag.ImGuiCond;
import imgui.flag.ImGuiHoveredFlags;
import imgui.flag.ImGuiMouseButton;
import imgui.flag.ImGuiMouseCursor;
import imgui.type.ImBoolean;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Modal 3D view of a sampled structure, rotated by dragging and zoomed by scrolling. Samples are
 * built asynchronously and uploaded as a mesh once ready.
 */
public final class StructurePreviewDialog {
  /**
   * In ImGui the part after ### is the ID, so the title shows only "Structure preview" while the
   * ID stays fixed.
   */
  private static final String POPUP = "Structure preview###wp-structure-preview";

  private static final float DEFAULT_YAW = (float) Math.toRadians(-35);
  private static final float DEFAULT_PITCH = (float) Math.toRadians(30);

  /**
   * Height kept free under the viewport for the footer row of buttons.
   */
  private static final float FOOTER_HEIGHT = 34f;

  // Sky gradient colours, also used as the background of exported images.
  private static final int SKY_TOP = 0x78A7FF;
  private static final int SKY_BOTTOM = 0xC0D8FF;

  /**
   * Null means the dialog is closed; draw() closes the popup if it is still shown.
   */
  @Nullable private ResourceKey<Structure> structure;

  private final ImBoolean open = new ImBoolean(false);
  /**
   * Set by open(), and draw() calls ImGui.openPopup on its next frame, so open() works from
   * outside the frame's popup scope.
   */
  private boolean openRequested;

  /**
   * While non-null, the viewport shows "Generating...", the footer buttons are disabled and
   * isBusy() stays true.
   */
  @Nullable private CompletableFuture<StructurePreviews.Result> pending;
  @Nullable private StructurePreviewMesh mesh;
  @Nullable private StructureSampler.Sample sample;
  private String message = "";

  private float yaw = DEFAULT_YAW;
  private float pitch = DEFAULT_PITCH;
  /** Multiplies the automatic fit distance, so 1 frames the whole structure. */
  private float zoom = 1f;

  public void open(ResourceKey<Structure> structure) {
    // A fresh open shouldn't inherit a status line from a previous export.
    ImageExport.clearStatus();

    this.structure = structure;
    openRequested = true;
    resetView();
    rebuild();
  }

  public boolean isBusy() {
    return openRequested || pending != null;
  }

  /** Call once per frame. */
  public void draw() {
    if (openRequested) {
      ImGui.openPopup(POPUP);
      open.set(true);
      openRequested = false;
    }
    pollBuild();

    ImGui.setNextWindowSize(960, 680, ImGuiCond.Appearing);

    // This returns false once the popup is gone, through the close box or closeCurrentPopup. The
    // structure check makes close() run once instead of every frame.
    if (!ImGui.beginPopupModal(POPUP, open)) {
      if (structure != null) close();
      return;
    }

    IconLayer.beginLayer();

    if (structure == null) {
      ImGui.closeCurrentPopup();
      ImGui.endPopup();
      return;
    }

    ImGui.text(PlanVisuals.structureName(structure.location()).getString());
    ImGui.sameLine();
    Ui.mutedText(structure.location().toString());
    drawSummary();
    drawViewport();
    drawFooter();
    ImGui.endPopup();
  }

  public void close() {
    structure = null;
    if (pending != null) {
      // A build still running may finish later, so its result is discarded when it arrives instead
      // of being dropped unreleased.
      pending.thenAccept(StructurePreviews.Result::discard);
      pending = null;
    }
    if (mesh != null) {
      mesh.close();
      mesh = null;
    }
    sample = null;
    message = "";
  }

  private void rebuild() {
    // An in-flight build being replaced has its eventual result discarded in the same way as in
    // close().
    if (pending != null) pending.thenAccept(StructurePreviews.Result::discard);
    message = "";
    // A fresh random seed makes each "Another sample" produce a different layout. This needs
    // structure to be non-null.
    pending = StructurePreviews.build(structure, ThreadLocalRandom.current().nextLong());
  }

  private void pollBuild() {
    // join() cannot block here because isDone() was checked first.
    if (pending == null || !pending.isDone()) return;
    StructurePreviews.Result result = pending.join();
    pending = null;

    // The old mesh is freed before replacement. If the result has no geometry, mesh stays null and
    // the viewport shows the message.
    if (mesh != null) {
      mesh.close();
      mesh = null;
    }
    sample = result.sample();
    message = result.message();
    if (result.geometry() != null) mesh = result.geometry().upload();
  }

  private void resetView() {
    yaw = DEFAULT_YAW;
    pitch = DEFAULT_PITCH;
    zoom = 1f;
  }

  private void drawSummary() {
    if (pending != null) {
      Ui.mutedText("Generating a sample...");
      return;
    }
    if (sample == null) {
      Ui.mutedText(" ");
      return;
    }
    BoundingBox box = sample.bounds();
    Ui.mutedText(
        box.getXSpan()
            + " x "
            + box.getYSpan()
            + " x "
            + box.getZSpan()
            + " blocks   |   "
            + sample.blocks().size()
            + " blocks placed   |   "
            + sample.pieces()
            + (sample.pieces() == 1 ? " piece" : " pieces")
            + "   |   no chests, mobs or water");
  }

  private void drawViewport() {
    float width = ImGui.getContentRegionAvailX();
    // Keeps at least 120 px of viewport. For example, 500 px available gives 500 - 34 = 466.
    float height = Math.max(120, ImGui.getContentRegionAvailY() - FOOTER_HEIGHT);
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();

    // The invisible button claims left and right mouse presses over the viewport, so dragging
    // rotates the view instead of moving the window.
    ImGui.invisibleButton("###wp-preview-view", width, height, ImGuiButtonFlags.MouseButtonLeft | ImGuiButtonFlags.MouseButtonRight);
    boolean hovered = ImGui.isItemHovered();
    // Stays true while the button is held, so a drag keeps rotating after the cursor leaves the viewport.
    boolean active = ImGui.isItemActive();

    ImDrawList drawList = ImGui.getWindowDrawList();
    // These are the same colours as SKY_TOP and SKY_BOTTOM, with full alpha.
    int skyTop = ImGuiTheme.rgba(0x78, 0xA7, 0xFF, 0xFF);
    int skyBottom = ImGuiTheme.rgba(0xC0, 0xD8, 0xFF, 0xFF);
    drawList.addRectFilledMultiColor(x, y, x + width, y + height, skyTop, skyTop, skyBottom, skyBottom);

    ImGuiIO io = ImGui.getIO();
    if (active && (ImGui.isMouseDragging(ImGuiMouseButton.Left) || ImGui.isMouseDragging(ImGuiMouseButton.Right))) {
      ImGui.setMouseCursor(ImGuiMouseCursor.ResizeAll);
      // The view turns 0.01 rad per pixel, so a 100 px drag turns it 1 rad. Pitch stays within
      // ±89°, short of straight up or down.
      this.yaw += io.getMouseDeltaX() * 0.01f;
      this.pitch = Mth.clamp(this.pitch + io.getMouseDeltaY() * 0.01f, (float) Math.toRadians(-89), (float) Math.toRadians(89));
    }
    // Each wheel notch scales the zoom by 0.88^notches. One notch forward takes 1 to 0.88, two
    // take it to about 0.774, and the result is clamped to 0.05–4.
    if (hovered && io.getMouseWheel() != 0f) zoom = Mth.clamp(zoom * (float) Math.pow(0.88, io.getMouseWheel()), 0.05f, 4f);

    StructurePreviewMesh current = mesh;
    // Nothing is rendered while a new sample is being built.
    if (current != null && pending == null) {
      // The viewport is intersected with the clip rectangle and rounded to whole pixels, so the
      // later render stays inside the visible area.
      int x0 = Math.round(Math.max(x, drawList.getClipRectMinX()));
      int y0 = Math.round(Math.max(y, drawList.getClipRectMinY()));
      int x1 = Math.round(Math.min(x + width, drawList.getClipRectMaxX()));
      int y1 = Math.round(Math.min(y + height, drawList.getClipRectMaxY()));
      // The values are copied so the closure, which runs later in SceneLayer.flush(), uses this
      // frame's view.
      float yaw = this.yaw;
      float pitch = this.pitch;
      float distance = current.fitDistance() * zoom;
      SceneLayer.record(() -> current.render(x0, y0, x1 - x0, y1 - y0, yaw, pitch, distance));
    } else {
      // When there is no mesh, the build's message is shown, and it can be empty.
      String text = pending != null ? "Generating..." : message;
      float textWidth = ImGui.calcTextSize(text).x;
      drawList.addText(x + (width - textWidth) / 2f, y + height / 2f - 8f, ImGuiTheme.rgba(0x20, 0x24, 0x2C, 0xFF), text);
    }

  }

  private void drawFooter() {
    ImGui.beginDisabled(pending != null);
    if (Ui.primaryButton("Another sample", 160)) rebuild();
    ImGui.endDisabled();
    ImGui.sameLine();
    if (ImGui.button("Reset view", 120, 0)) resetView();

    ImGui.sameLine();
    // The button is disabled without a mesh or during a build, so current is non-null inside the
    // handler.
    ImGui.beginDisabled(mesh == null || pending != null);
    if (ImGui.button("Export image", 150, 0)) {
      StructurePreviewMesh current = mesh;
      float yaw = this.yaw;
      float pitch = this.pitch;
      float distance = current.fitDistance() * zoom;
      String name = "structure-" + structure.location().getPath();
      // The view is captured now. ImageExport renders it into its own target over the sky
      // gradient.
      ImageExport.request(name, SKY_TOP, SKY_BOTTOM, target -> current.renderInto(target, yaw, pitch, distance));
    }
    ImGui.endDisabled();
    // This tooltip belongs to the Export button and shows even while the button is disabled.
    if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
      Ui.setTooltip("Saves the view as a " + ImageExport.width() + " x " + ImageExport.height() + " PNG in screenshots/worldplanner. " + "The size is set in the settings.");
    }

    ImGui.sameLine();
    String exported = ImageExport.status();
    Ui.mutedText(exported != null ? exported : "Drag to rotate, scroll to zoom.");

    ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 120);
    // Closing the popup makes beginPopupModal return false next frame, and that triggers close().
    if (ImGui.button("Close", 120, 0)) ImGui.closeCurrentPopup();
  }
}
