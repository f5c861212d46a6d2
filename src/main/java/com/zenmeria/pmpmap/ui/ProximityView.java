/*
 * A notification banner that shows one proximity message at a time and keeps later ones in a
 * queue. Each queued payload is wrapped in an entry whose kind picks how showEntry fills the text,
 * and showNextEntry walks the queue on a timer, a close tap or an upward swipe. A pushed Result is
 * shown directly without queuing and is the only content whose tap is reported as a click. The
 * gate flag and currentResult are shared between the display methods and the root click handler,
 * which uses them to decide what a tap does.
 */
package com.zenmeria.pmpmap.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.ui.gesture.SwipeGestureListener;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.PromotionMessage;
import com.fensara.mapsdk.cms.model.Promotions;
import com.fensara.mapsdk.cms.model.sands.Result;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.external.PMPNotification;
import com.fensara.mapsdk.utils.PMPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class ProximityView extends FrameLayout {

    /**
     * Pairs a queued payload with its kind, fixed once at creation so later display and duplicate
     * checks need not re-inspect the payload.
     */
    static class ProximityEntry {
        public ProximityKind kind;
        public Object payload;

        static ProximityEntry create(Object payload) {
            ProximityEntry entry = new ProximityEntry();
            entry.payload = payload;
            entry.kind = classify(payload);
            return entry;
        }
    }

    /**
     * Callbacks for the host: onDismiss fires from the close button, onAction from a tap while a
     * gate entry is shown.
     */
    public static abstract interface ProximityListener {
        void onDismiss();

        void onAction();
    }

    private View rootView;
    private LinearLayout contentLayout;
    private TextView messageView;
    private ProximityListener listener;
    private int majorID;
    private Object promotion;
    public Result currentResult;
    private Timer timer;

    /**
     * Pending entries; the head is the entry being shown or about to be shown. Wrapped as
     * synchronized because it is also read and changed from code run by timer callbacks.
     */
    private List queue = Collections.synchronizedList(new ArrayList());
    /**
     * True only while a gate entry is on screen, so a tap calls onAction instead of reporting a
     * pushed result.
     */
    private boolean gate = false;

    /**
     * A Promotions payload becomes Message when its first promotion message has a localized action
     * URL containing the fixed marker text, otherwise Shop, including when it has no messages. A
     * PMPNotification is External, and anything else is Gate, whose payload showEntry later casts
     * to String.
     */
    static ProximityKind classify(Object payload) {
        if (payload instanceof Promotions) {
            Promotions promotion = (Promotions) payload;
            if (promotion.getPromotionMessages() != null && promotion.getPromotionMessages().size() > 0) {
                PromotionMessage pm = promotion.getPromotionMessages().get(0);
                if (pm.getActionUrls() != null && pm.getActionUrls().size() > 0
                        && PMPUtil.getLocalizedText(pm.getActionUrls()) != null
                        && PMPUtil.getLocalizedText(pm.getActionUrls()).contains("hkgmyflight")) {
                    return ProximityKind.Message;
                } else {
                    return ProximityKind.Shop;
                }
            } else {
                return ProximityKind.Shop;
            }
        } else if (payload instanceof PMPNotification) {
            return ProximityKind.External;
        } else {
            return ProximityKind.Gate;
        }
    }

    public ProximityView(Context context) {
        super(context);
        this.initViews();
    }

    public ProximityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    public ProximityView(Context context, AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews();
    }

    private void initViews() {
        this.rootView = LayoutInflater.from(getContext()).inflate(
                R.layout.pmp_proximity_view, this);
        this.contentLayout = this
                .findViewById(R.id.content);
        this.messageView = this.rootView.findViewById(R.id.tv_msg);
        Button closeButton = this.rootView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no listener set the close button does nothing, not even advancing the
                // queue.
                if (listener != null) {
                    listener.onDismiss();
                    showNextEntry();
                }
            }
        });

        this.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // A tap on a gate entry fires onAction once and clears the flag; otherwise a
                    // click is reported only when a pushed Result is shown and the SDK has a click
                    // handler. The view is then hidden in both cases, but the queue is left
                    // unchanged.
                    if (gate) {
                        listener.onAction();
                        gate = false;
                    } else if (currentResult != null && PMPMapSDK.getSandsOnMessageViewClickedBlock() != null) {
                        PMPMapSDK.getSandsOnMessageViewClickedBlock().pushMessageClicked(currentResult);

                        // log event
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("proximity_message_id", currentResult.getMessageId());
                        params.put("open_in", "map");
                        AnalyticsLogger.getInstance().logEvent("app_open_proximity", params);
                    }
                    ProximityView.this.setVisibility(GONE);
                }
            }
        });

        // An upward swipe advances to the next queued entry in the same way the timer does.
        this.rootView.setOnTouchListener(new SwipeGestureListener(this.getContext()) {
            @Override
            public void onSwipeTop() {
                super.onSwipeTop();
                showNextEntry();
                Log.d("ProximityView", "onSwipeTop");
            }

        });

        this.setVisibility(View.GONE);
    }

    private void showEntry(ProximityEntry entry, boolean animated) {
        final Resources resource = getResources();
        // A queued entry takes the place of any pushed result, so a tap no longer reports it.
        currentResult = null;
        // Every entry starts with the announcement title, and later showTitle calls override it.
        // showTitle does nothing in this class, so only the message text reaches the screen.
        this.showTitle(resource.getString(R.string.PMPMAP_ANNOUNCEMENT), animated);
        if (entry.kind == ProximityKind.Shop) {
            this.promotion = entry.payload;
            gate = false;
            this.messageView.setMaxLines(2);
            this.contentLayout.setGravity(Gravity.CENTER_VERTICAL);

            Promotions promotion = (Promotions) this.promotion;
            // Searches the server's POI list for the one whose id, cast to int, equals the
            // promotion's reference id, and uses its localized name as the title.
            if (PMPServerManager.getShared(getContext()).getServerResponse().getPois() != null)
                for (Pois poi : PMPServerManager.getShared(getContext()).getServerResponse().getPois()) {
                    if (((int) poi.getId()) == ((int) promotion.getReferenceId())) {
                        this.showTitle(PMPUtil.getLocalizedText(poi.getName()), animated);
                    }
                }
            if (promotion.getMessage() != null && promotion.getMessage().size() > 0) {
                this.setMessageText(PMPUtil.getLocalizedText(promotion.getMessage()), animated);
            }
        } else if (entry.kind == ProximityKind.External) {
            this.promotion = entry.payload;
            gate = false;
            this.messageView.setMaxLines(2);
            this.contentLayout.setGravity(Gravity.CENTER_VERTICAL);

            PMPNotification externalMessage = (PMPNotification) entry.payload;
            this.showTitle(externalMessage.getTitle(), true);

            this.setMessageText(externalMessage.getMessage(), true);
        } else if (entry.kind == ProximityKind.Message) {
            this.promotion = entry.payload;
            gate = false;
            this.messageView.setMaxLines(2);
            this.contentLayout.setGravity(Gravity.CENTER_VERTICAL);

            Promotions promotion = (Promotions) this.promotion;
            if (promotion.getMessage() != null && promotion.getMessage().size() > 0) {
                this.setMessageText(PMPUtil.getLocalizedText(promotion.getMessage()), animated);
            }
            // Message types 1 to 4 get the welcome title and 5 or 6 the transport alert title. Any
            // other type keeps the announcement title.
            if (promotion.getMessageType() == 1
                    || promotion.getMessageType() == 2
                    || promotion.getMessageType() == 3
                    || promotion.getMessageType() == 4) {
                this.showTitle(resource.getString(R.string.PMPMAP_WELCOME), animated);
            } else if (promotion.getMessageType() == 6
                    || promotion.getMessageType() == 5) {
                this.showTitle(resource.getString(R.string.PMPMAP_TRANSPORT_ALERT), animated);
            }
        } else {
            // A gate entry clears the promotion and allows three lines of text instead of two.
            this.promotion = null;
            gate = true;
            this.messageView.setMaxLines(3);
            this.contentLayout.setGravity(Gravity.CENTER_VERTICAL);
            this.setMessageText((String) entry.payload, animated);
        }
    }

    public void showTitle(String title, boolean animated) {
        //do nothing
    }

    public void setProximityListener(ProximityListener listener) {
        this.listener = listener;
    }

    public void setMajorID(int majorID) {
        this.majorID = majorID;
    }

    public int getMajorID() {
        return this.majorID;
    }

    public Object getPromotion() {
        return this.promotion;
    }

    /**
     * Shows the head entry and then removes it, except when it is a gate entry and the only one
     * left. That entry stays at the head, so each timer tick shows it again. An empty queue hides
     * the view and stops the timer, so the next enqueue or push starts a fresh one.
     */
    private void showNextEntry() {
        if (queue.size() > 0) {
            ProximityEntry entry = (ProximityEntry) queue.get(0);
            showEntry(entry, true);
            if (entry.kind != ProximityKind.Gate || queue.size() > 1) queue.remove(0);
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    /**
     * Matches are collected first and removed afterwards, so the list is not changed while the
     * iterator is still walking it.
     */
    public void removeByKind(ProximityKind kind) {
        Iterator iterator = queue.iterator();
        List caches = new ArrayList();
        while (iterator.hasNext()) {
            final ProximityEntry entry = (ProximityEntry) iterator.next();
            if (entry.kind == kind) caches.add(entry);
        }
        queue.removeAll(caches);
    }

    /**
     * A pushed Result replaces the display only when the view is hidden; while the queue is
     * showing, only the timer check runs. A timeout of -1 means no timer. Otherwise a single run,
     * timeout seconds later (for example 5 gives 5000 ms), hands control back to the queue on the
     * UI thread via post.
     */
    public void pushResult(Result result) {
        if (getVisibility() != VISIBLE) {
            setResult(result, false);
            setVisibility(View.VISIBLE);
        }
        int timeout = PMPDataManager.getInstance(null).getResponseData().getPushMessageTimeout();
        if (timer == null && timeout != -1) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            showNextEntry();
                        }
                    });
                }
            }, timeout * 1000);
        }
    }

    /**
     * Sets currentResult so a tap can report this result; showEntry clears it again when a queued
     * entry replaces the display.
     */
    public void setResult(Result result, boolean animated) {
        currentResult = result;
        gate = false;
        this.messageView.setMaxLines(3);
        this.contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        String message = result.getMessage();
        this.setMessageText(message, animated);
    }

    /**
     * Drops the payload if an entry already in the queue counts as its duplicate. Otherwise the
     * entry is shown at once when the view is hidden, then appended to the queue.
     */
    public void enqueue(final Object payload) {
        int timeout = PMPDataManager.getInstance(null).getResponseData().getPushMessageTimeout();
        final ProximityEntry entry = ProximityEntry.create(payload);
        ProximityEntry duplicateEntry = (ProximityEntry) CollectionUtils.find(queue, new Predicate() {
            private boolean isDuplicate(ProximityEntry queueEntry) {
                // Entries of different kinds are never duplicates. Shop and Message entries match
                // on promotion id, and External entries on title and message text compared
                // null-safely. Gate entries reach the final return, so any queued gate entry
                // blocks a new one: after enqueueing "A", enqueueing "B" is ignored.
                if (queueEntry.kind != entry.kind) return false;
                if (queueEntry.kind == ProximityKind.Shop) {
                    Promotions promo1 = (Promotions) queueEntry.payload;
                    Promotions promo2 = (Promotions) entry.payload;
                    return promo1.getId() == promo2.getId();
                } else if (queueEntry.kind == ProximityKind.Message) {
                    Promotions promo1 = (Promotions) queueEntry.payload;
                    Promotions promo2 = (Promotions) entry.payload;
                    return promo1.getId() == promo2.getId();
                } else if (queueEntry.kind == ProximityKind.External) {
                    PMPNotification ex1 = (PMPNotification) queueEntry.payload;
                    PMPNotification ex2 = (PMPNotification) entry.payload;
                    if (!TextUtils.equals(ex1.getTitle(), ex2.getTitle())) return false;
                    if (!TextUtils.equals(ex1.getMessage(), ex2.getMessage())) return false;
                }
                return true;
            }

            @Override
            public boolean evaluate(Object object) {
                return this.isDuplicate((ProximityEntry) object);
            }
        });
        if (duplicateEntry == null) {
            if (getVisibility() != VISIBLE) {
                showEntry(entry, false);
                setVisibility(View.VISIBLE);
            }
            queue.add(entry);
            // The repeating timer starts with zero delay, so its first tick immediately calls
            // showNextEntry. That call shows the head entry again and removes it. Each later tick,
            // every timeout seconds, moves one entry further until the queue is empty.
            if (timer == null && timeout != -1) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                showNextEntry();
                            }
                        });
                    }
                }, 0, timeout * 1000);
            }
        }
    }

    public void setMessageText(String message, boolean animated) {
        this.messageView.setText(message);
    }

    public boolean isGate() {
        return gate;
    }

    /**
     * Ties visibility to the queue alone, ignoring any pushed Result currently shown.
     */
    public void updateVisibility() {
        setVisibility(queue.size() == 0 ? GONE : VISIBLE);
    }

    /**
     * Hides the view only if removing that kind empties the queue. A removed entry that is still
     * on screen stays visible until the next advance.
     */
    public void dismissByKind(ProximityKind kind) {
        this.removeByKind(kind);
        if (queue.size() == 0) {
            this.setVisibility(View.GONE);
        }
    }

}
