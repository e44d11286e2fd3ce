// Stand-in for Mixin's transformer: applies TinyMeMod's mixins (@Unique fields, @Inject at HEAD/TAIL) as a Java agent.
package org.spongepowered.asm.mixin.transformer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * A Java agent that plays Fabric's part in preparing Mixin: at premain it reads the mixin configs named by every
 * fabric.mod.json on the class path, and then merges each mixin into its target class as that class loads.
 */
public final class MixinTransformer implements ClassFileTransformer, Opcodes {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CALLBACK_INFO_RETURNABLE =
        "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";
    private static final String OBJECT = "java/lang/Object";

    /** The class bytes of every mixin, by the internal name of its target, in config order. */
    private final Map<String, List<byte[]>> mixins = new HashMap<>();

    private MixinTransformer() {
    }

    public static void premain(String args, Instrumentation inst) throws IOException {
        MixinTransformer transformer = new MixinTransformer();
        transformer.readConfigs(ClassLoader.getSystemClassLoader());
        inst.addTransformer(transformer);
    }

    // Reading the configs

    private void readConfigs(ClassLoader loader) throws IOException {
        Set<String> seen = new HashSet<>();
        for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
            List<String> configs = new ArrayList<>();
            try {
                JsonElement entries = readJson(mod).getAsJsonObject().get("mixins");
                if (entries != null) for (JsonElement entry : entries.getAsJsonArray()) {
                    // An object entry's environment key is ignored here; Fabric loads such a
                    // config only on the client or server side it names.
                    configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
                }
            } catch (RuntimeException e) {
                throw new IllegalStateException("Malformed mixins in " + mod, e);
            }
            for (String config : configs) if (seen.add(config)) this.readConfig(loader, config);
        }
    }

    private void readConfig(ClassLoader loader, String config) throws IOException {
        URL url = loader.getResource(config);
        if (url == null) throw new IllegalStateException("Mixin config " + config + " not found");
        List<String> names = new ArrayList<>();
        try {
            JsonObject json = readJson(url).getAsJsonObject();
            String prefix = json.get("package").getAsString() + ".";
            // All three lists load on every side here; Mixin applies the client list only in a
            // client and the server list only on a dedicated server.
            for (String side : List.of("mixins", "client", "server")) {
                if (json.has(side)) for (JsonElement name : json.getAsJsonArray(side)) names.add(prefix + name.getAsString());
            }
        } catch (RuntimeException e) {
            throw new IllegalStateException("Malformed mixin config " + url, e);
        }
        for (String name : names) {
            byte[] bytes = readResource(loader, name.replace('.', '/') + ".class");
            if (bytes == null) throw new IllegalStateException("Mixin " + name + " from " + config + " not found");
            for (String target : targets(read(bytes, ClassReader.SKIP_CODE), name)) {
                this.mixins.computeIfAbsent(target, key -> new ArrayList<>()).add(bytes);
            }
        }
    }

    private static List<String> targets(ClassNode mixin, String name) {
        AnnotationNode annotation = annotation(mixin.visibleAnnotations, mixin.invisibleAnnotations, MIXIN);
        List<String> targets = new ArrayList<>();
        // Only class literals in value count here; Mixin also takes target names as strings in its
        // targets element.
        if (annotation != null && value(annotation, "value") instanceof List<?> types) {
            for (Object type : types) targets.add(((Type) type).getInternalName());
        }
        if (targets.isEmpty()) throw new IllegalStateException("Mixin " + name + " has no @Mixin target");
        return targets;
    }

    private static JsonElement readJson(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static byte[] readResource(ClassLoader loader, String name) throws IOException {
        try (InputStream in = (loader != null ? loader : ClassLoader.getSystemClassLoader()).getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static ClassNode read(byte[] bytes, int flags) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, flags | ClassReader.SKIP_FRAMES);
        return node;
    }

    // Transforming a target

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        List<byte[]> applied = className == null || classBeingRedefined != null ? null : this.mixins.get(className);
        if (applied == null) return null;
        try {
            Target target = new Target(read(classfileBuffer, 0));
            // Mixins apply in config order here; Mixin sorts them by config and mixin priority
            // first.
            for (byte[] mixin : applied) target.apply(read(mixin, 0));
            ClassWriter writer = new HostClassWriter(loader);
            target.node.accept(writer);
            return writer.toByteArray();
        } catch (Throwable e) {
            // Every failure only prints and leaves the class as it was; Mixin instead throws, so
            // the class fails to load, when a required config cannot apply.
            System.err.println("Mixin: could not apply mixins to " + className + ", it loads unchanged");
            e.printStackTrace();
            return null;
        }
    }

    /** A target class while its mixins are merged in, with the injection points of its original code. */
    private static final class Target {
        private final ClassNode node;
        private final Map<MethodNode, LabelNode> heads = new HashMap<>();
        private final Map<MethodNode, List<AbstractInsnNode>> returns = new HashMap<>();

        Target(ClassNode node) {
            this.node = node;
        }

        void apply(ClassNode mixin) {
            Remap remap = new Remap(mixin.name, this.node.name);
            if ((mixin.version & 0xFFFF) > (this.node.version & 0xFFFF)) this.node.version = mixin.version;
            for (String type : mixin.interfaces) if (!this.node.interfaces.contains(type)) this.node.interfaces.add(type);
            for (FieldNode field : mixin.fields) {
                // Any field already in the target is rejected, so @Shadow fields cannot work here;
                // Mixin binds a @Shadow field to the target's own field instead of adding it.
                if (this.node.fields.stream().anyMatch(existing -> existing.name.equals(field.name))) {
                    throw new IllegalStateException(mixin.name + " adds field " + field.name + " that already exists");
                }
                String desc = remap.desc(field.desc);
                this.node.fields.add(new FieldNode(field.access, field.name, desc, field.signature, field.value));
            }
            List<MethodNode> copies = new ArrayList<>();
            for (MethodNode method : mixin.methods) {
                // A mixin static initializer is rejected here; Mixin merges it into the target's
                // static initializer.
                if (method.name.equals("<clinit>")) throw new IllegalStateException(mixin.name + " has a static initializer");
                if (method.name.equals("<init>")) this.addInitializer(mixin, method, remap);
                else if ((method.access & ACC_ABSTRACT) == 0) copies.add(this.copy(mixin, method, remap));
            }
            for (MethodNode handler : copies) {
                AnnotationNode inject = annotation(handler.visibleAnnotations, handler.invisibleAnnotations, INJECT);
                handler.visibleAnnotations = null;
                handler.invisibleAnnotations = null;
                if (inject != null) this.inject(handler, inject);
            }
        }

        /** Copies the mixin's field initializers (its constructor after super()) after each target super(...) call. */
        private void addInitializer(ClassNode mixin, MethodNode constructor, Remap remap) {
            if (!constructor.desc.equals("()V") || !constructor.tryCatchBlocks.isEmpty()) {
                throw new IllegalStateException(mixin.name + " may only have the default constructor");
            }
            AbstractInsnNode start = constructorCall(constructor);
            AbstractInsnNode end = constructor.instructions.getLast();
            while (end.getOpcode() != RETURN) end = end.getPrevious();
            for (MethodNode target : this.node.methods) {
                if (!target.name.equals("<init>")) continue;
                MethodInsnNode call = constructorCall(target);
                if (call.owner.equals(this.node.name)) continue;
                Map<LabelNode, LabelNode> labels = new HashMap<>();
                for (AbstractInsnNode insn : constructor.instructions) {
                    if (insn instanceof LabelNode label) labels.put(label, new LabelNode());
                }
                InsnList code = new InsnList();
                for (AbstractInsnNode insn = start.getNext(); insn != end; insn = insn.getNext()) {
                    if (insn instanceof LineNumberNode || insn instanceof FrameNode) continue;
                    if (insn.getOpcode() == RETURN) {
                        throw new IllegalStateException(mixin.name + " returns early from its constructor");
                    }
                    AbstractInsnNode copy = insn.clone(labels);
                    // Locals of the initializer (other than this) move past the target constructor's own.
                    if (copy instanceof VarInsnNode var && var.var > 0) var.var += target.maxLocals - 1;
                    if (copy instanceof IincInsnNode iinc && iinc.var > 0) iinc.var += target.maxLocals - 1;
                    code.add(copy);
                }
                remap.apply(code);
                target.instructions.insert(call, code);
            }
        }

        private MethodNode copy(ClassNode mixin, MethodNode method, Remap remap) {
            String desc = remap.desc(method.desc);
            // Copied methods keep their names, so a clash with the target throws; Mixin gives each
            // injector handler a unique prefixed name as it merges it.
            for (MethodNode existing : this.node.methods) {
                if (existing.name.equals(method.name) && existing.desc.equals(desc)) {
                    throw new IllegalStateException(mixin.name + " adds method " + method.name + desc + " that already exists");
                }
            }
            MethodNode copy = new MethodNode(method.access, method.name, desc, method.signature,
                method.exceptions.toArray(String[]::new));
            method.accept(copy);
            remap.apply(copy.instructions);
            if (copy.localVariables != null) {
                for (LocalVariableNode local : copy.localVariables) local.desc = remap.desc(local.desc);
            }
            this.node.methods.add(copy);
            return copy;
        }

        private void inject(MethodNode handler, AnnotationNode inject) {
            AnnotationNode at = (AnnotationNode) value(inject, "at");
            String point = (String) value(at, "value");
            boolean cancellable = Boolean.TRUE.equals(value(inject, "cancellable"));
            // Only HEAD and TAIL are accepted; Mixin also offers points such as RETURN, INVOKE and
            // FIELD, with ordinals and slices.
            if (!"HEAD".equals(point) && !"TAIL".equals(point)) {
                throw new IllegalStateException("Unsupported @At(\"" + point + "\") on " + handler.name);
            }
            if ((handler.access & ACC_STATIC) != 0) throw new IllegalStateException("Static handler " + handler.name);
            Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
            if (handlerArgs.length == 0) throw new IllegalStateException(handler.name + " takes no CallbackInfo");
            String info = handlerArgs[handlerArgs.length - 1].getInternalName();
            List<Type> args = List.of(handlerArgs).subList(0, handlerArgs.length - 1);
            @SuppressWarnings("unchecked")
            List<String> names = (List<String>) value(inject, "method");
            // Each entry must be a bare method name here; Mixin also accepts a descriptor after
            // the name and wildcard selectors.
            for (String name : names) {
                int injected = 0;
                for (MethodNode method : List.copyOf(this.node.methods)) {
                    // Constructors and static, abstract or native methods are skipped, so naming
                    // only such methods ends in the no-match error; Mixin can inject into
                    // constructors, and into static methods with a static handler.
                    if (!method.name.equals(name) || method == handler || name.startsWith("<")
                        || (method.access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) != 0) continue;
                    List<Type> methodArgs = List.of(Type.getArgumentTypes(method.desc));
                    // Handler arguments must be all or none of the target's here; Mixin can also
                    // take captured locals after the CallbackInfo when the injection captures
                    // locals.
                    if (!args.isEmpty() && !args.equals(methodArgs)) continue;
                    boolean returnsValue = Type.getReturnType(method.desc).getSort() != Type.VOID;
                    if (!info.equals(returnsValue ? CALLBACK_INFO_RETURNABLE : CALLBACK_INFO)) {
                        throw new IllegalStateException(handler.name + " takes the wrong CallbackInfo for " + name + method.desc);
                    }
                    if (point.equals("HEAD")) {
                        InsnList call = this.call(method, handler, cancellable, !args.isEmpty());
                        method.instructions.insertBefore(this.head(method), call);
                    } else {
                        if (returnsValue) throw new IllegalStateException("TAIL injection into non-void " + name + method.desc);
                        // Runs before every original return, as Mixin's @At("RETURN") does;
                        // Mixin's TAIL goes only before the last return instruction of the method.
                        for (AbstractInsnNode ret : this.returns(method)) {
                            method.instructions.insertBefore(ret, this.call(method, handler, cancellable, !args.isEmpty()));
                        }
                    }
                    injected++;
                }
                if (injected == 0) {
                    throw new IllegalStateException(
                        "No method " + name + " matching " + handler.name + handler.desc + " in " + this.node.name);
                }
            }
        }

        /** A label at the start of the original code; HEAD injections go before it, in the order they are made. */
        private LabelNode head(MethodNode method) {
            this.returns(method);
            return this.heads.computeIfAbsent(method, m -> {
                LabelNode head = new LabelNode();
                m.instructions.insert(head);
                return head;
            });
        }

        /** The return instructions of the original code (not those added by cancellable injections). */
        private List<AbstractInsnNode> returns(MethodNode method) {
            return this.returns.computeIfAbsent(method, m -> {
                List<AbstractInsnNode> found = new ArrayList<>();
                for (AbstractInsnNode insn : m.instructions) {
                    if (insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN) found.add(insn);
                }
                return found;
            });
        }

        /** new CallbackInfo(name, cancellable), the handler call, and if cancellable a return when it was cancelled. */
        private InsnList call(MethodNode method, MethodNode handler, boolean cancellable, boolean passArgs) {
            Type returnType = Type.getReturnType(method.desc);
            String info = returnType.getSort() == Type.VOID ? CALLBACK_INFO : CALLBACK_INFO_RETURNABLE;
            int slot = method.maxLocals++;
            InsnList code = new InsnList();
            code.add(new TypeInsnNode(NEW, info));
            code.add(new InsnNode(DUP));
            code.add(new LdcInsnNode(method.name));
            code.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
            code.add(new MethodInsnNode(INVOKESPECIAL, info, "<init>", "(Ljava/lang/String;Z)V", false));
            code.add(new VarInsnNode(ASTORE, slot));
            code.add(new VarInsnNode(ALOAD, 0));
            if (passArgs) {
                int arg = 1;
                for (Type type : Type.getArgumentTypes(method.desc)) {
                    code.add(new VarInsnNode(type.getOpcode(ILOAD), arg));
                    arg += type.getSize();
                }
            }
            code.add(new VarInsnNode(ALOAD, slot));
            int invoke = (handler.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
            code.add(new MethodInsnNode(invoke, this.node.name, handler.name, handler.desc, false));
            if (cancellable) {
                LabelNode proceed = new LabelNode();
                code.add(new VarInsnNode(ALOAD, slot));
                code.add(new MethodInsnNode(INVOKEVIRTUAL, CALLBACK_INFO, "isCancelled", "()Z", false));
                code.add(new JumpInsnNode(IFEQ, proceed));
                if (returnType.getSort() != Type.VOID) {
                    code.add(new VarInsnNode(ALOAD, slot));
                    code.add(new MethodInsnNode(INVOKEVIRTUAL, CALLBACK_INFO_RETURNABLE, "getReturnValue",
                        "()Ljava/lang/Object;", false));
                    unbox(code, returnType);
                }
                code.add(new InsnNode(returnType.getOpcode(IRETURN)));
                code.add(proceed);
            }
            return code;
        }
    }

    private static void unbox(InsnList code, Type type) {
        String box = switch (type.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.CHAR -> "java/lang/Character";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            case Type.DOUBLE -> "java/lang/Double";
            default -> null;
        };
        if (box == null) {
            code.add(new TypeInsnNode(CHECKCAST, type.getInternalName()));
        } else {
            code.add(new TypeInsnNode(CHECKCAST, box));
            code.add(new MethodInsnNode(INVOKEVIRTUAL, box, type.getClassName() + "Value", "()" + type.getDescriptor(), false));
        }
    }

    /** The call to super(...) or this(...) in a constructor: the first <init> call that does not pair with a NEW. */
    private static MethodInsnNode constructorCall(MethodNode constructor) {
        int pending = 0;
        for (AbstractInsnNode insn : constructor.instructions) {
            if (insn.getOpcode() == NEW) pending++;
            if (insn.getOpcode() == INVOKESPECIAL && insn instanceof MethodInsnNode call && call.name.equals("<init>")) {
                if (pending == 0) return call;
                pending--;
            }
        }
        throw new IllegalStateException("No super(...) call in a constructor " + constructor.desc);
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> annotations : List.of(visible != null ? visible : List.<AnnotationNode>of(),
                                                        invisible != null ? invisible : List.<AnnotationNode>of())) {
            for (AnnotationNode annotation : annotations) if (annotation.desc.equals(desc)) return annotation;
        }
        return null;
    }

    private static Object value(AnnotationNode annotation, String key) {
        if (annotation.values != null) for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        }
        return null;
    }

    /** Renames the mixin class to the target class in copied code. */
    private record Remap(String from, String to) {
        String name(String name) {
            return name.startsWith("[") ? this.desc(name) : name.equals(this.from) ? this.to : name;
        }

        String desc(String desc) {
            return this.type(Type.getType(desc)).getDescriptor();
        }

        Type type(Type type) {
            return switch (type.getSort()) {
                case Type.OBJECT -> type.getInternalName().equals(this.from) ? Type.getObjectType(this.to) : type;
                case Type.ARRAY ->
                    Type.getType("[".repeat(type.getDimensions()) + this.type(type.getElementType()).getDescriptor());
                case Type.METHOD -> Type.getMethodType(this.type(type.getReturnType()),
                    List.of(type.getArgumentTypes()).stream().map(this::type).toArray(Type[]::new));
                default -> type;
            };
        }

        Object constant(Object value) {
            if (value instanceof Type type) return this.type(type);
            if (value instanceof Handle handle) {
                return new Handle(handle.getTag(), this.name(handle.getOwner()), handle.getName(), this.desc(handle.getDesc()),
                    handle.isInterface());
            }
            return value;
        }

        void apply(InsnList code) {
            for (AbstractInsnNode insn : code) {
                if (insn instanceof FieldInsnNode field) {
                    field.owner = this.name(field.owner);
                    field.desc = this.desc(field.desc);
                } else if (insn instanceof MethodInsnNode method) {
                    method.owner = this.name(method.owner);
                    method.desc = this.desc(method.desc);
                } else if (insn instanceof TypeInsnNode type) {
                    type.desc = this.name(type.desc);
                } else if (insn instanceof LdcInsnNode ldc) {
                    ldc.cst = this.constant(ldc.cst);
                } else if (insn instanceof MultiANewArrayInsnNode array) {
                    array.desc = this.desc(array.desc);
                } else if (insn instanceof InvokeDynamicInsnNode indy) {
                    indy.desc = this.desc(indy.desc);
                    indy.bsm = (Handle) this.constant(indy.bsm);
                    for (int i = 0; i < indy.bsmArgs.length; i++) indy.bsmArgs[i] = this.constant(indy.bsmArgs[i]);
                }
            }
        }
    }

    /** Computes frames without loading classes: super classes are read as class files from the defining loader. */
    private static final class HostClassWriter extends ClassWriter {
        private final ClassLoader loader;

        HostClassWriter(ClassLoader loader) {
            super(COMPUTE_FRAMES | COMPUTE_MAXS);
            this.loader = loader;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            List<String> supers = this.superClasses(type1);
            for (String type : this.superClasses(type2)) if (supers.contains(type)) return type;
            return OBJECT;
        }

        /** The class and its super classes as far as they can be read; nothing for an interface. */
        private List<String> superClasses(String type) {
            List<String> supers = new ArrayList<>();
            try {
                for (String name = type; name != null; ) {
                    byte[] bytes = readResource(this.loader, name + ".class");
                    if (bytes == null) break;
                    ClassReader reader = new ClassReader(bytes);
                    if ((reader.getAccess() & ACC_INTERFACE) != 0) return List.of();
                    supers.add(name);
                    name = reader.getSuperName();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + type, e);
            }
            return supers;
        }
    }
}
