/*
 * Builds the main screen around a sliding menu loaded from sliding_menu_mgkm. Its assignments
 * button, comments button and goal_-tagged children all route through click, which swaps the
 * content fragment. The assignments list is opened first. An UpdateManager is then built from the
 * update URL, the package name and APKInstallActivity, and checkUpdate(false) is called on it.
 */
package com.selvavex.app.mstgaokaomath;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selvavex.app.act.activity.SlidingActivity;
import com.selvavex.app.act.fragment.AssignmentList;
import com.selvavex.app.act.fragment.CommentList;
import com.selvavex.app.act.fragment.GoalList;

public class MainActivity extends SlidingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mSetTitle(R.string.app_name);

        setBehindContentView(R.layout.sliding_menu_mgkm);
        findViewById(R.id.sliding_menu_assignments_btn).setOnClickListener(this);
        findViewById(R.id.sliding_menu_comments_btn).setOnClickListener(this);
        ViewGroup ll = (ViewGroup)findViewById(R.id.sliding_menu_goals_ll);
        for(int i=0; i<ll.getChildCount() ; i++){
            View v = ll.getChildAt(i);
            // Only direct children of the goals layout whose tag text starts with goal_ get the
            // listener. click reads the text after goal_ as the goal index, so both places must
            // keep the same prefix.
            if( v.getTag() != null && v.getTag().toString().startsWith("goal_")){
                v.setOnClickListener(this);
            }

        }

        // Opens the assignments list as the first content shown.
        click(findViewById(R.id.sliding_menu_assignments_btn));

        APKInstallActivity.UpdateManager m = new APKInstallActivity.UpdateManager(this
                , getString(R.string.soft_update_url)
                , getString(R.string.package_name)
                , APKInstallActivity.class);

        m.checkUpdate(false);
    }

    @Override
    public void click(View v, boolean nohistory) {
        switch (v.getId()) {
            case R.id.sliding_menu_assignments_btn:
                // The assignments button must carry a tag and be a Button. Its tag text and its
                // label become the fragment's arguments, and a null tag throws.
                setContentFragment(AssignmentList.newInstance( v.getTag().toString() , ( (Button) v).getText().toString() ) , false , nohistory);
                break;
            case R.id.sliding_menu_comments_btn:
                setContentFragment(CommentList.newInstance() , false , nohistory);
                break;
            default:

                if(v.getTag() != null && v.getTag().toString().startsWith("goal_")){
                    // A tag goal_3 gives "3"; any text after a second underscore is dropped, so
                    // goal_3_x also gives "3".
                    String index = v.getTag().toString().split("_")[1];
                    ctx.setContentFragment(GoalList.newInstance(index));
                }

                break;
        }
    }


    @Override
    public String getAppCode() {
        return ctx.getString(R.string.app_code);
    }
}
