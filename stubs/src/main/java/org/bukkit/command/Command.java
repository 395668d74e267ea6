// Stand-in for Paper's Command: what an executor is handed.
package org.bukkit.command;

public class Command {
}
