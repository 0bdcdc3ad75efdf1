/** Stand-in for FML's {@code IExtensionPoint}: the marker of what a mod registers on its container. */
package net.neoforged.fml;

public interface IExtensionPoint {
}
