package com.drarara.xdi.designer.core.utils;
import java.util.function.Consumer;
import java.util.function.Function;
public final class E4InjectorHelper {
  private E4InjectorHelper() {}
  public static <T> T getService(Class<T> clazz) { return null; }
  public static <T> void consumeService(Class<T> clazz, Consumer<? super T> consumer) { }
  public static <T, R> R consumeServiceWithResult(Class<T> clazz, Function<? super T, ? extends R> function) { return null; }
}
