/*
 * Shows one assignment to a student: a header built from the assignment parcel, a swipeable pager
 * of its "A" questions, its comments, and a box for posting new ones. Questions and comments load
 * through separate callbacks, so the pager and the list fill in whenever each reply arrives. The
 * `fs` fragment array is the shared state. The question callback creates it, and the adapter,
 * `updateViewPager`, and the explain button all read it. The prev and next buttons, the Back key
 * and the page indicator all move the same `ViewPager`.
 */
package com.selvavex.app.act.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvavex.app.act.R;
import com.selvavex.app.act.fragment.CommentList;
import com.selvavex.app.act.fragment.QuestionSlidePageFragment;
import com.selvavex.app.act.item.CommentListItem;
import com.selvavex.app.model.Assignment;
import com.selvavex.app.model.Comment;
import com.selvavex.app.model.Question;
import com.selvavex.app.util.DepthPageTransformer;
import com.selvavex.app.util.SessionActivity;
import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class AssignmentDetailActivity extends SessionActivity {

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private PageIndicator mIndicator;
    private Button prevBtn;
    private Button nextBtn;
    private Button explanBtn;
    /**
     * Stays null until the questions callback runs; each entry is the fragment for one pager
     * position, numbered from 1.
     */
    private QuestionSlidePageFragment[] fs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assignment_activity_detail_for_student);

        mPager = (ViewPager) findViewById(R.id.assignment_detail_questions_pager);
        mIndicator = (LinePageIndicator) findViewById(R.id.assignment_detail_questions_indicator);
        prevBtn = (Button) findViewById(R.id.assignmnet_detail_question_prev_btn);
        explanBtn = (Button) findViewById(R.id.assignmnet_detail_question_explan_btn);
        nextBtn = (Button) findViewById(R.id.assignmnet_detail_question_next_btn);

        mPager.setVisibility(View.VISIBLE);

        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPager != null) mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPager != null) mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        });
        explanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap to the fragment on the current page; the null and length checks
                // make taps before questions arrive do nothing.
                if (mPager != null && fs != null && fs.length > 0) fs[mPager.getCurrentItem()].click();
            }
        });

        Bundle args = getIntent().getBundleExtra("args");
        final Assignment assignment = (Assignment) args.getParcelable("assignment");
        // Title choice, first match wins: a non-empty package name, then a four-character code
        // split into two integers, then the plain name. For example, code "0315" gives the values
        // 3 and 15 for the date-title format.
        if (assignment.getPackage() != null && assignment.getPackage().name().length() > 0) setTitle(assignment.getPackage().name());
        else if (assignment.code().length() == 4) setTitle(String.format(getString(R.string.assignment_date_title), Integer.valueOf(assignment.code().substring(0, 2)), Integer.valueOf(assignment.code().substring(2))));
        else setTitle(assignment.name());
        TextView tv = (TextView) findViewById(R.id.assignment_detail_teacher_name_tv);
        tv.setText(String.format(getString(R.string.assignment_detail_teacher_name), assignment.team().name()));
        tv = (TextView) findViewById(R.id.assignment_detail_v_count_tv);
        // Shows card count over view count as one string, for example 12 cards and 40 views give
        // "12/40".
        tv.setText(String.format(ctx.getString(R.string.assignment_teacher_log_retweet_demo), assignment.cardCount() + "/" + assignment.viewCount()));
        tv = (TextView) findViewById(R.id.assignment_detail_comment_count_tv);
        tv.setText(String.format(ctx.getString(R.string.assignment_teacher_log_comment_demo), assignment.commentCount()));
        tv = (TextView) findViewById(R.id.assignment_detail_like_tv);
        // The like count is always written as 0 here.
        tv.setText(String.format(ctx.getString(R.string.assignment_teacher_log_like_demo), 0));
        if (assignment.getPackage() != null) {
            tv = (TextView) findViewById(R.id.assignemtn_detail_package_name_tv);
            tv.setText(assignment.getPackage().name());
        }
        tv = (TextView) findViewById(R.id.assignment_detail_description_tv);
        tv.setText(assignment.description());
        if (assignment.getPackage() != null) {
            tv = (TextView) findViewById(R.id.assignment_detail_package_description_tv);
            tv.setText(assignment.getPackage().description());
        }

        assignment.loadQuestions(ctx, new Assignment.QuestionsCallback() {
            @Override
            public void all(Question[] questions) {
                Button btn = (Button) findViewById(R.id.assignment_detail_tasks_btn);
                // The tasks button text is formatted with a fixed 0.
                btn.setText(String.format(getString(R.string.assignment_tasks_tip), 0));
                int c = 0;
                // Two passes keep only questions whose order starts with "A": the first counts
                // them to size the array, the second copies them in their original order. For
                // example, orders A1, B1, A2 give two entries, [A1, A2].
                for (int i = 0; i < questions.length; i++) if (questions[i].order().startsWith("A")) ++c;
                final Question[] aQuestions = new Question[c];
                for (int i = 0, j = 0; i < questions.length; i++) if (questions[i].order().startsWith("A")) aQuestions[j++] = questions[i];
                fs = new QuestionSlidePageFragment [aQuestions.length];
                // Page numbers start at 1, so array index 0 becomes question 1.
                for (int i = 0; i < aQuestions.length; i++) fs[i] = QuestionSlidePageFragment.newInstance(aQuestions[i], i + 1);
                btn = (Button) findViewById(R.id.assignment_detail_practices_btn);
                btn.setText(String.format(getString(R.string.assignment_practices_tip), aQuestions.length));

                // The adapter reads `fs`, so it may only be built after the array is filled just
                // above.
                mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
                mPager.setAdapter(mPagerAdapter);
                mIndicator.setViewPager(mPager);
                // 拖动停在两页之间时，不让父视图拦截滑动事件
                mPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        int scrollX = v.getScrollX();
                        // The remainder of scroll over width is the offset into the current page.
                        // With a width of 720, a scrollX of 1000 gives 280, which lies between 10
                        // and 710, so the parent is blocked. A scrollX of 1445 gives 5, so the
                        // parent is not blocked.
                        int scaleW = scrollX % v.getWidth();
                        if (scaleW > 10 && scaleW < v.getWidth() - 10) {
                            mPager.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        // Returning false leaves the touch for the pager itself to handle.
                        return false;
                    }
                });
                // Registered on the indicator after it is bound to the pager, so each newly
                // selected page resizes the pager and refreshes the prev and next buttons.
                mIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        updateViewPager();
                    }
                });
                mPager.setPageTransformer(true, new DepthPageTransformer());
            }
        });

        final LinearLayout commentList = (LinearLayout) findViewById(R.id.assignment_comment_list_ll);
        Comment.loads(ctx, assignment.id(), new Comment.LoadsCallback() {
            @Override
            public void success(Comment[] comments) {
                // Clears the list first so it holds exactly the comments from this load.
                commentList.removeAllViews();
                for (Comment comment : comments) {
                    commentList.addView(new CommentListItem(ctx, comment).getView());
                }
            }

            @Override
            public void onFailure(Throwable e, String res) {}
        });

        View cv = CommentList.initCommentView(ctx, findViewById(R.id.comment_input_wrap_wrap_ll));
        final EditText commentEt = (EditText) cv.findViewById(R.id.comment_et);
        final Button commentBtn = (Button) cv.findViewById(R.id.comment_btn);
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored, so no request or dialog is created.
                if (commentEt.getText().length() != 0) {
                    final ProgressDialog pgd = new ProgressDialog(ctx);
                    // The non-cancelable dialog blocks further taps until success or failure
                    // dismisses it, which prevents double posting.
                    pgd.setCancelable(false);
                    pgd.setIndeterminate(true);
                    pgd.setMessage(getString(R.string.updating));
                    pgd.show();

                    Comment comment = new Comment(ctx, null);
                    comment.setText(commentEt.getText().toString());
                    comment.create(assignment.id(), new Comment.UpdateCallback() {
                        @Override
                        public void success(Comment comment) {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(commentEt.getWindowToken(), 0);
                            // Index 0 puts the new comment at the top of the list. The input is
                            // cleared only after the server accepts it, so a failure keeps the
                            // typed text.
                            commentList.addView(new CommentListItem(ctx, comment).getView(), 0);
                            commentEt.setText("");
                            pgd.dismiss();
                        }

                        @Override
                        public void failure(Throwable err, String res) {
                            pgd.dismiss();
                        }
                    });
                }
            }
        });

        commentEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action goes through the same path as tapping the button.
                // Returning false leaves the editor's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) commentBtn.performClick();
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps one question back until the first page is reached; only then does it leave
        // the activity.
        if (mPager != null && mPager.getCurrentItem() != 0) mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        else super.onBackPressed();
    }

    /**
     * Sets the pager height to the current fragment's page height. It then enables both buttons
     * and greys out whichever end has been reached. With 3 pages on item 2, next is disabled; with
     * a single page, both are disabled.
     */
    public void updateViewPager() {
        if (mPager == null) return;
        mPager.getLayoutParams().height = fs[mPager.getCurrentItem()].getPageHeight();
        prevBtn.setEnabled(true);
        prevBtn.setTextColor(getResources().getColor(R.color.china_red_FF));
        nextBtn.setEnabled(true);
        nextBtn.setTextColor(getResources().getColor(R.color.china_red_FF));
        if (mPager.getCurrentItem() == 0) {
            prevBtn.setEnabled(false);
            prevBtn.setTextColor(getResources().getColor(R.color.black_70));
        }
        if (mPager.getCurrentItem() == fs.length - 1) {
            nextBtn.setEnabled(false);
            nextBtn.setTextColor(getResources().getColor(R.color.black_70));
        }
    }

    /**
     * Serves the prebuilt fragments from `fs` instead of creating new ones, and the page count
     * equals the array length.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return AssignmentDetailActivity.this.fs[position];
        }

        @Override
        public int getCount() {
            return AssignmentDetailActivity.this.fs.length;
        }
    }
}
