/*
 * Holds the string constants that name analytics events, screens and parameter keys, so that every
 * caller passes the same spelling to AnalyticsTracker. Event names go to
 * AnalyticsTracker.trackEvent as its name argument. Page names go to onPageStart and onPageEnd,
 * either directly or through Fragment.trackAnalyticsPage. The PARAM_ values become keys in the
 * parameter maps sent with them.
 */
package com.velnonex.smartdict.baselib.analytics

/**
 * Each const val in an object is inlined into its callers at compile time. Renaming a constant
 * therefore changes nothing that is reported, but changing its string value does.
 */
object AnalyticsEvents {
    /**
     * Event names. AnalyticsTracker.trackEvent rejects a name only when it is blank, so these
     * values are not checked against any list, and a misspelled new value reaches the backend
     * unchanged.
     */
    const val EVENT_LOGIN_SUCCESS = "login_success"
    const val EVENT_LOGIN_FAIL = "login_fail"
    const val EVENT_HOME_ITEM_CLICK = "home_item_click"
    const val EVENT_BOOKS_ITEM_CLICK = "books_item_click"
    const val EVENT_KNOWLEDGE_ITEM_CLICK = "knowledge_item_click"
    const val EVENT_WORD_NEXT_CLICK = "word_next_click"
    const val EVENT_WORD_FAVORITE_CLICK = "word_favorite_click"
    const val EVENT_WORD_REVIEWED_CLICK = "word_reviewed_click"
    const val EVENT_WORD_MASTER_CLICK = "word_master_click"
    const val EVENT_WORD_SPELL_RESULT = "word_spell_result"
    const val EVENT_SEARCH_TRIGGER = "search_trigger"
    const val EVENT_SEARCH_HISTORY_CLICK = "search_history_click"
    const val EVENT_SEARCH_RESULT_CLICK = "search_result_click"
    const val EVENT_SEARCH_RECOGNIZE_PICK_CLICK = "search_recognize_pick_click"
    const val EVENT_RECOGNIZE_PICK_CLICK = "recognize_pick_click"
    const val EVENT_RECOGNIZE_WORD_CLICK = "recognize_word_click"
    const val EVENT_RECOGNIZE_ZHIPU_CLICK = "recognize_zhipu_click"
    const val EVENT_RECOGNIZE_COPY_CLICK = "recognize_copy_click"
    const val EVENT_PRON_EVAL_OPEN_CLICK = "pron_eval_open_click"
    const val EVENT_PRON_EVAL_REPLAY = "pron_eval_replay"
    const val EVENT_PRON_EVAL_SEND = "pron_eval_send"
    const val EVENT_KNOWLEDGE_DETAIL_OPEN = "knowledge_detail_open"
    const val EVENT_KNOWLEDGE_DETAIL_LOAD_SUCCESS = "knowledge_detail_load_success"
    const val EVENT_KNOWLEDGE_DETAIL_LOAD_FAIL = "knowledge_detail_load_fail"
    const val EVENT_KNOWLEDGE_DETAIL_AUDIO_CLICK = "knowledge_detail_audio_click"
    const val EVENT_KNOWLEDGE_DETAIL_MARK_READ = "knowledge_detail_mark_read"
    const val EVENT_KNOWLEDGE_DETAIL_RATE = "knowledge_detail_rate"
    const val EVENT_FEEDBACK_ENTRY_CLICK = "feedback_entry_click"
    const val EVENT_FEEDBACK_SUBMIT = "feedback_submit"
    const val EVENT_BUDDY_INVITE_CLICK = "buddy_invite_click"
    const val EVENT_BUDDY_ACCEPT_CLICK = "buddy_accept_click"
    const val EVENT_PROFILE_MENU_CLICK = "profile_menu_click"
    const val EVENT_PROFILE_EDIT_OPEN = "profile_edit_open"
    const val EVENT_PROFILE_EDIT_SUBMIT = "profile_edit_submit"
    const val EVENT_PROFILE_AVATAR_UPLOAD = "profile_avatar_upload"
    const val EVENT_VIP_PURCHASE_START = "vip_purchase_start"
    const val EVENT_VIP_PURCHASE_SUCCESS = "vip_purchase_success"
    const val EVENT_VIP_PURCHASE_FAIL = "vip_purchase_fail"
    const val EVENT_WIDGET_CLICK = "widget_click"

    /**
     * Page names all carry the page_ prefix. trackAnalyticsPage passes the same string to both
     * onPageStart and onPageEnd for a screen.
     */
    const val PAGE_SPLASH = "page_splash"
    const val PAGE_LOGIN = "page_login"
    const val PAGE_MAIN_HOME = "page_main_home"
    const val PAGE_MAIN_BOOKS = "page_main_books"
    const val PAGE_MAIN_KNOWLEDGE = "page_main_knowledge"
    const val PAGE_PROFILE = "page_profile"
    const val PAGE_PROFILE_PANEL = "page_profile_panel"
    const val PAGE_WORD_LEARN = "page_word_learn"
    const val PAGE_WORD_LIST = "page_word_list"
    const val PAGE_BOOK_DETAIL = "page_book_detail"
    const val PAGE_SEARCH = "page_search"
    const val PAGE_RECOGNIZE = "page_recognize"
    const val PAGE_KNOWLEDGE_DETAIL = "page_knowledge_detail"
    const val PAGE_BUDDY = "page_buddy"
    const val PAGE_BROWSER = "page_browser"
    const val PAGE_PAY_HISTORY = "page_pay_history"

    /**
     * Parameter keys used in callers' maps. AnalyticsTracker.buildParams copies the caller's map
     * first and then puts its own keys, so a caller value under one of those keys is overwritten.
     */
    const val PARAM_SOURCE = "source"
    const val PARAM_CATEGORY = "category"
    const val PARAM_RESULT = "result"
    const val PARAM_ITEM_TYPE = "item_type"
    const val PARAM_BOOK_ID = "book_id"
    const val PARAM_BOOK_CODE = "book_code"
    const val PARAM_WORD_ID = "word_id"
    const val PARAM_MODE = "mode"
    const val PARAM_AUTO = "auto"
    const val PARAM_KEYWORD = "keyword"
    const val PARAM_ARTICLE_ID = "article_id"
    const val PARAM_ACTION = "action"
    const val PARAM_FEEDBACK_SOURCE = "feedback_source"
    const val PARAM_MENU_ID = "menu_id"
    const val PARAM_REASON = "reason"
    const val PARAM_RATING = "rating"
    const val PARAM_REVIEW_MODE = "review_mode"
    const val PARAM_BUDDY_ID = "buddy_id"
    const val PARAM_CHANGED_NICKNAME = "changed_nickname"
    const val PARAM_CHANGED_AVATAR = "changed_avatar"
    const val PARAM_FAVORITE = "favorite"
    const val PARAM_MANUAL = "manual"
    /**
     * buildParams fills these four keys on every event and page start. It always sets platform,
     * sets version and channel only when they are not blank, and sets uid only when the cached id
     * is positive.
     */
    const val PARAM_PLATFORM = "platform"
    const val PARAM_VERSION = "version"
    const val PARAM_CHANNEL = "channel"
    const val PARAM_UID = "uid"
    const val PARAM_PLAN_ID = "plan_id"
}
