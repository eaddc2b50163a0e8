/*
 * Shows one question to a student: its description and picture, the pictures attached to its
 * mistakes, and a mark toggle. The toggle depends on a second record, `Teacher.Question`, loaded
 * by id. Until that load returns, `tQuestion` is null and taps on the mark button do nothing. Each
 * open also reports the question as viewed through `Card.Question`.
 */
package com.selvavex.app.act.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.selvavex.app.act.R;
import com.selvavex.app.model.Card;
import com.selvavex.app.model.Mistake;
import com.selvavex.app.model.Question;
import com.selvavex.app.model.Teacher;
import com.selvavex.app.util.Photograph;
import com.selvavex.app.util.SessionActivity;
import com.selvavex.app.util.flipper.ImageViewFlipper;

public class QuestionActivity extends SessionActivity {

    private LinearLayout pictureList;
    private Teacher.Question tQuestion;
    private Button markBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_activity_with_explains_for_student);
        // Tapping the title bar closes the screen, which stands in for the hidden action bar.
        findViewById(R.id.question_detail_title_bar_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ctx.finish();
			}
        });
        markBtn = (Button) findViewById(R.id.question_mark_btn);
        pictureList = (LinearLayout) findViewById(R.id.picture_list_ll);
        Bundle args = getIntent().getBundleExtra("args");
        Question q = (Question) args.getParcelable("question");
        TextView tv = (TextView) findViewById(R.id.question_detail_title_description_tv);
        tv.setText(q.description());
        // Width is the screen width minus 37 converted through `px2dp`; the height is passed as
        // 9999.
        q.picture().show(ctx, (ImageView) findViewById(R.id.question_picture_iv), getWidth() - ctx.px2dp(37), 9999);

        pictureList.removeAllViews();
        for (final Mistake m : q.getMistakes()) {
            // Mistakes are flattened, so every picture of every mistake becomes its own row, in
            // mistake order.
            for (final Mistake.Picture p : m.getPictures()) pictureList.addView(new Item(ctx, p).getView());
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getSupportActionBar().isShowing()) getSupportActionBar().hide();

        Teacher.Question.load(ctx, session, q.id(), new Teacher.Question.LoadCallback() {
            @Override
            public void success(Teacher.Question q) {
                QuestionActivity.this.tQuestion = q;
                // The icon reflects the loaded marked state, so the button's first look follows
                // the server record.
                if (q.marked()) {
                    markBtn.setCompoundDrawablesWithIntrinsicBounds(null, QuestionActivity.this.ctx.getResources().getDrawable(R.drawable.ic_marked_on), null, null);
                } else {
                    markBtn.setCompoundDrawablesWithIntrinsicBounds(null, QuestionActivity.this.ctx.getResources().getDrawable(R.drawable.ic_marked_off), null, null);
                }
            }
        });

        markBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tQuestion == null) return;
                // The flag and icon flip locally first, then `update` sends the new state.
                if (tQuestion.marked()) {
                    tQuestion.setMarked(false);
                    markBtn.setCompoundDrawablesWithIntrinsicBounds(null, ctx.getResources().getDrawable(R.drawable.ic_marked_off), null, null);
                } else {
                    tQuestion.setMarked(true);
                    markBtn.setCompoundDrawablesWithIntrinsicBounds(null, ctx.getResources().getDrawable(R.drawable.ic_marked_on), null, null);
                }
                tQuestion.update(ctx, session);
            }
        });

        new Card.Question(ctx, q.id()).viewed(ctx, session);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds one picture row: a white image view with a 1-unit bottom margin and, when there is a
     * description, a translucent caption laid over it.
     */
    final static class Item {
        private RelativeLayout rl;
        private ImageView picTaked;
        private Photograph p;
        SessionActivity ctx;

        public Item(SessionActivity a, final Photograph p) {
            this.ctx = a;
            this.p = p;
            rl = new RelativeLayout(ctx);
            picTaked = new ImageView(ctx);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, ctx.px2dp(1));
            rl.addView(picTaked, lp);
            if (p.desc().length() > 0) {
                TextView tv = new TextView(ctx);
                // The caption prefixes the sort value, for example sort 2 with "crack" shows "2.
                // crack".
                tv.setText(p.sort() + ". " + p.desc());
                tv.setPadding(ctx.px2dp(9), ctx.px2dp(3), ctx.px2dp(79), ctx.px2dp(3));
                tv.setBackgroundColor(Color.parseColor("#99333333"));
                tv.setTextColor(Color.parseColor("#FFFFFF"));
                rl.addView(tv);
            }

            picTaked.setBackgroundColor(Color.WHITE);
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only objects whose class is exactly `Mistake.Picture` open the full-screen
                    // flipper, with that single picture as the array; subclasses do not match.
                    if (p.getClass().equals(Mistake.Picture.class)) {
                        Intent i = new Intent(ctx, ImageViewFlipper.class);
                        Bundle args = new Bundle();
                        args.putParcelableArray("pictures", new Mistake.Picture[] {(Mistake.Picture) p});
                        i.putExtra("args", args);
                        ctx.startActivity(i);
                    }
                }
            });
        }

        /**
         * Loads the picture into the row at full screen width each time it is called, and returns
         * the same layout.
         */
        public View getView() {
            p.show(ctx, rl, picTaked, ctx.getWidth(), 9999);
            return rl;
        }
    }
}
