package com.ralnozo.quickpass.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnozo.quickpass.R;
import com.ralnozo.quickpass.service.PushMessageService;

public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Nothing else starts the service that polls the server for messages
        startService(new Intent(this, PushMessageService.class));
    }
}
