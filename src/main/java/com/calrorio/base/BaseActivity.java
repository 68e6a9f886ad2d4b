/*
 * A common base activity that inherits RxAppCompatActivity's lifecycle support and adds nothing.
 */
package com.calrorio.base;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

public class BaseActivity extends RxAppCompatActivity {
}
