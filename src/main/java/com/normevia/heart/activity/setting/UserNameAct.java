/*
 * Edits a user name: onCreate reads the starting name from the "from" extra, wires the back and
 * finish buttons and schedules the soft keyboard. The back button, the finish button and the
 * hardware back key all go through returnResult. It always finishes with RESULT_OK and a "name"
 * extra, falling back to the starting name when the field is empty.
 */
package com.normevia.heart.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.normevia.heart.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @TODO 设置用户名称
 */
public class UserNameAct extends Activity implements View.OnClickListener{
    
    private EditText nameInput = null;
    /**
     * Replaced in onCreate by the "from" extra, and handed back unchanged when the user leaves the
     * field empty.
     */
    private String defaultName = "";
    /**
     * 显示键盘
     */
    private void showKeyboard(){
        // The keyboard request waits 200 ms on a one-shot Timer, so nameInput is in place before
        // showSoftInput is called; the task cancels its own timer after running once.
        final Timer timer2 = new Timer();
        timer2.schedule(new TimerTask() {

            @Override
            public void run() {
                timer2.cancel();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameInput, 0);
            }
        }, 200);
    }
    
    private void returnResult(){
        Intent nintent=new Intent();
        String newName = "";
        // An empty field means "keep the old name", so the caller gets defaultName back rather
        // than an empty string.
        if(nameInput.getText().toString().equals("")){
            newName = defaultName;
        }else{
            newName = nameInput.getText().toString();
        }
        nintent.putExtra("name",newName);
        this.setResult(RESULT_OK, nintent);
        finish();
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.name_back:
            case R.id.name_finish:
                returnResult();
                break;
            default:
                break;
        }        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_user_name);
        defaultName = getIntent().getStringExtra("from");
        nameInput = (EditText) this.findViewById(R.id.etName);
        TextView btBack = (TextView) findViewById(R.id.name_back);
        TextView btFinish = (TextView) findViewById(R.id.name_finish);
        btBack.setOnClickListener(this);
        btFinish.setOnClickListener(this);
        showKeyboard();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, so the screen returns RESULT_OK with a name instead of the
        // default result of a plain back press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
