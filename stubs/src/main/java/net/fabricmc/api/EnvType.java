// Stand-in for Fabric Loader's EnvType: only what TinyMeMod uses.
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
