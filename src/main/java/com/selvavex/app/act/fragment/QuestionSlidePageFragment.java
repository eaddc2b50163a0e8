/*
 * Builds one page of a question pager: a TextView reading "<num>. <description>" above an
 * ImageView that Photograph.show fills, all inside a ScrollView. The question and page number live
 * only in the fragment arguments. A tap on the page calls click(), which sends the question to
 * QuestionActivity. The page layout is kept so that getPageHeight can report its measured height.
 */
package com.selvavex.app.act.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvavex.app.act.activity.QuestionActivity;
import com.selvavex.app.model.Question;

/**
 * One page of an assignment's questions: its number, description and picture. A tap, or click(),
 * opens the question screen.
 */
public class QuestionSlidePageFragment extends Fragment {
    private LinearLayout page;

    public static QuestionSlidePageFragment newInstance(Question question, int num) {
        QuestionSlidePageFragment f = new QuestionSlidePageFragment();
        Bundle args = new Bundle();
        args.putParcelable("question", question);
        args.putInt("page", num);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The question is read back from the arguments each time the view is built, so a recreated
        // fragment shows the same page.
        Question question = getArguments().getParcelable("question");
        page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(getActivity());
        // With num 3 the text reads "3. " followed by the description.
        tv.setText(getArguments().getInt("page") + ". " + question.description());
        page.addView(tv);
        ImageView iv = new ImageView(getActivity());
        // The image fills the width and takes only the height its content needs.
        page.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        question.picture().show(getActivity(), iv, getResources().getDisplayMetrics().widthPixels, 9999);
        // Only taps on the inner layout open the question. The ScrollView around it handles
        // scrolling.
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click();
            }
        });
        // The ScrollView is what gets returned, but page stays in the field. getPageHeight
        // therefore measures the whole content, which can be taller than the visible scroll view.
        ScrollView sv = new ScrollView(getActivity());
        sv.addView(page);
        return sv;
    }

    /**
     * The question comes from the arguments rather than from the view, so this works whenever the
     * fragment is attached, even before its view exists.
     */
    public void click() {
        Intent i = new Intent(getActivity(), QuestionActivity.class);
        Bundle args = new Bundle();
        args.putParcelable("question", getArguments().getParcelable("question"));
        i.putExtra("args", args);
        startActivity(i);
    }

    /**
     * The laid-out height of the page's content, 0 before its view exists.
     */
    public int getPageHeight() {
        return page == null ? 0 : page.getHeight();
    }
}
