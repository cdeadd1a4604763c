/*
 * Builds a two-level component tree whose lifecycle hooks record events in a shared list. It
 * checks that starting runs the child before the parent, stopping runs the parent's hook before
 * the child's, and a component whose start throws ends in the Aborted state.
 */
package com.galvitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvitor.config.JavaPropertyConfig;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class AbstractComponentTest {
  /**
   * Static and shared by every Part, and never cleared, so the exact-list assertion below holds
   * only while a single test method adds to it.
   */
  static final List<String> events = new ArrayList<>();

  /**
   * Test component that may own one child, registering it during init and starting it before
   * recording its own start.
   */
  static class Part extends AbstractComponent {
    final String id;
    final Part child;
    boolean failStart;

    Part(String id, Part child) {
      this.id = id;
      this.child = child;
    }

    protected void initComponent() {
      if (child != null) initSubComponent(child);
    }

    protected void startComponent() {
      if (failStart) throw new IllegalStateException("no start");
      // Sub-components start before this part records its own start, which puts "start child"
      // ahead of "start root".
      startSubComponents();
      events.add("start " + id);
    }

    protected void updateComponent() {}

    protected ListenableFuture<?> initComponentShutdown() {
      events.add("stop " + id);
      // The stop event is recorded before the child's shutdown begins, so the parent's stop comes
      // first; a leaf returns an already completed future.
      return child == null ? Futures.immediateFuture(null) : (ListenableFuture<?>) initSubComponentsShutdown();
    }
  }

  @Test
  public void runsSubComponentsAndMarksAFailedStartAborted() throws Exception {
    Part child = new Part("child", null);
    Part root = new Part("root", child);
    root.init(new JavaPropertyConfig());
    root.start();
    root.stop().get();
    assertEquals(List.of("start child", "start root", "stop root", "stop child"), events);
    assertEquals(Lifecycle.State.AwatingShutdown, child.state);

    Part broken = new Part("broken", null);
    broken.failStart = true;
    broken.init(new JavaPropertyConfig());
    try {
      broken.start();
      fail();
    } catch (IllegalStateException expected) {
    }
    // The start hook threw after init, and the component is expected to be left Aborted rather
    // than in a running state.
    assertEquals(Lifecycle.State.Aborted, broken.state);
  }
}
