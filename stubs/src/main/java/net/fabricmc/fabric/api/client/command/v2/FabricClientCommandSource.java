// Stand-in for Fabric API's FabricClientCommandSource: only the members the mod calls.
package net.fabricmc.fabric.api.client.command.v2;

public interface FabricClientCommandSource {
}
