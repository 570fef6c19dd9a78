/*
 * Stand-in for the Mixin transformer that Fabric Loader runs. Instead of weaving bytecode, it keeps
 * the static {@code @Inject} handlers of the applied mixin classes, and the stand-in target methods
 * call {@link #inject} at HEAD and at RETURN (TAIL runs there too), each handler with the target's
 * arguments and a real {@link CallbackInfoReturnable}.
 */
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class MixinHooks {
    private record Handler(Method method, String at, boolean cancellable) {
    }

    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();

    private MixinHooks() {
    }

    public static void apply(Class<?> mixin) throws IOException, ClassNotFoundException {
        for (Class<?> target : targets(mixin)) {
            for (Method method : mixin.getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                if (inject == null) {
                    continue;
                }
                method.setAccessible(true);
                for (String name : inject.method()) {
                    for (At at : inject.at()) {
                        HANDLERS.computeIfAbsent(target.getName() + "." + name, k -> new CopyOnWriteArrayList<>())
                                .add(new Handler(method, at.value(), inject.cancellable()));
                    }
                }
            }
        }
    }

    /** The classes named by {@code @Mixin}, which is kept in the class file only: read as the Mixin transformer does, with ASM. */
    private static List<Class<?>> targets(Class<?> mixin) throws IOException, ClassNotFoundException {
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<Class<?>> targets = new ArrayList<>();
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (annotation.desc.equals(Type.getDescriptor(Mixin.class))) {
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    if (annotation.values.get(i).equals("value")) {
                        for (Object type : (List<?>) annotation.values.get(i + 1)) {
                            targets.add(Class.forName(((Type) type).getClassName(), false, mixin.getClassLoader()));
                        }
                    }
                }
            }
        }
        return targets;
    }

    /** Runs the handlers at one point of a target method; returns the last callback info, cancelled or not. */
    public static <R> CallbackInfoReturnable<R> inject(String point, Class<?> target, String name, R returnValue, Object... args) {
        CallbackInfoReturnable<R> info = new CallbackInfoReturnable<>(name, false, returnValue);
        for (Handler handler : HANDLERS.getOrDefault(target.getName() + "." + name, List.of())) {
            if (!handler.at().equals(point) && !(point.equals("RETURN") && handler.at().equals("TAIL"))) {
                continue;
            }
            info = new CallbackInfoReturnable<>(name, handler.cancellable(), info.getReturnValue());
            Object[] handlerArgs = new Object[args.length + 1];
            System.arraycopy(args, 0, handlerArgs, 0, args.length);
            handlerArgs[args.length] = info;
            try {
                handler.method().invoke(null, handlerArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (info.isCancelled()) {
                return info;
            }
        }
        return info;
    }
}
