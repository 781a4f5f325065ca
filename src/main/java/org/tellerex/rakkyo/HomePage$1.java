package org.tellerex.rakkyo;

/**
 * Self-repeating refresh: kind 0 drives HomePage every second, and any other kind drives
 * CircuitsPage every two seconds.
 */
public final /* synthetic */ class HomePage$1 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity$Page f$0;

    public /* synthetic */ HomePage$1(MainActivity$Page page, int i) {
        this.$r8$classId = i;
        this.f$0 = page;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                HomePage page = (HomePage) this.f$0;
                page.refreshLive();
                // Re-posts only while shown, so hiding ends the loop even if this run was already
                // under way.
                if (page.shown) {
                    page.handler.postDelayed(this, 1000L);
                    return;
                }
                return;
            default:
                CircuitsPage circuitsPage = (CircuitsPage) this.f$0;
                circuitsPage.query();
                if (circuitsPage.shown) {
                    circuitsPage.handler.postDelayed(this, 2000L);
                    return;
                }
                return;
        }
    }
}
