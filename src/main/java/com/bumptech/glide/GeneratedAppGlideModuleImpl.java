/*
 * Forwards Glide's generated-module calls to one JGlide created in the constructor, so options,
 * component registration and the manifest-parsing flag all come from it. The request manager
 * factory makes Glide build GlideRequests, which the casts in GlideApp depend on.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;

import eu.cyravel.gis.j2m2024.job2map.core.GlideRequests;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for the @GlideModule JGlide: Glide finds this class
 * by name, applies JGlide's options and components, and builds GlideRequests as request managers.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final JGlide appGlideModule;

  /**
   * The context argument is not used to build the module.
   */
  public GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new JGlide();
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @NonNull
  @Override
  public Set<Class<?>> getExcludedModuleClasses() {
    // No other module classes are excluded.
    return Collections.emptySet();
  }

  @NonNull
  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    return GlideRequests::new;
  }
}
