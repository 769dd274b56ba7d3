CREATE TABLE IF NOT EXISTS video (
video_id TEXT PRIMARY KEY NOT NULL,
author TEXT,
author_name TEXT,
title TEXT,
description TEXT,
plays INTEGER DEFAULT 0,
likes INTEGER DEFAULT 1,
tags TEXT,
user_action_links TEXT,
stemstotags TEXT,
dislikes INTEGER DEFAULT 0,
published INTEGER DEFAULT 0,
url_stream TEXT,
score REAL DEFAULT 0,
score_bolognese REAL DEFAULT 0,
has_been_seen INTEGER DEFAULT 0,
prefetch_status INTEGER DEFAULT 5,
percentage_watched INTEGER DEFAULT 0,
duration INTEGER DEFAULT -1,
has_shared INTEGER DEFAULT 0,
rate REAL DEFAULT 0,
channel TEXT,
stem_scores TEXT,
queue_forced INTEGER DEFAULT 0,
time_last_seen INTEGER DEFAULT 0,
weight REAL DEFAULT 0,
downloaded_with_policy TEXT,
purchase_text TEXT,
purchase_target_url TEXT,
has_associated_video INTEGER DEFAULT 0,
embargo_epoch INTEGER DEFAULT 0,
expiry_epoch INTEGER DEFAULT 0,
push_recommendation_created_epoch INTEGER DEFAULT 0,
source_ids TEXT,
local_uri TEXT,
download_id INTEGER DEFAULT 0,
time_downloaded INTEGER DEFAULT 0,
time_last_watched INTEGER DEFAULT 0,
asap_deadline INTEGER DEFAULT 0,
sponsor_type INTEGER DEFAULT 0,
segmentation_match_mode TEXT,
segmentation_target_rules TEXT,
nb_failed_fetch INTEGER DEFAULT 0,
prefetchable INTEGER DEFAULT 0,
hide INTEGER DEFAULT 0,
control_embed INTEGER DEFAULT 0,
broadcast_rules TEXT,
_deleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS thumbnail (
video_id TEXT NOT NULL,
label TEXT,
width INTEGER,
height INTEGER,
url TEXT,
UNIQUE (video_id, label)
);
CREATE TABLE IF NOT EXISTS score (
video_id TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS recommendation (
recommendation_id TEXT PRIMARY KEY,
video_id TEXT,
source_name TEXT,
author_pic TEXT,
message TEXT,
author_name TEXT,
published INTEGER,
author_alias TEXT,
author TEXT,
channel TEXT
);
CREATE TABLE IF NOT EXISTS recommendation_feedback (
recommendation_id TEXT,
author TEXT,
published INTEGER,
comment TEXT,
author_pic TEXT
);
CREATE TABLE IF NOT EXISTS newsensation (
_id INTEGER PRIMARY KEY AUTOINCREMENT,
event_type INTEGER,
recording_identifier TEXT,
start_data TEXT,
end_data TEXT,
start_time INTEGER,
end_time INTEGER
);
CREATE TABLE IF NOT EXISTS context (
_id INTEGER PRIMARY KEY AUTOINCREMENT,
wifi_state INTEGER,
wwan_state INTEGER,
home INTEGER,
at_work INTEGER,
headphones INTEGER,
orientation INTEGER,
hour INTEGER,
day_of_week INTEGER,
content_event_type INTEGER,
content_category INTEGER,
content_sub_category INTEGER
);
CREATE TABLE IF NOT EXISTS application_interaction (
video_id TEXT,
field_name TEXT,
field_value TEXT
);
CREATE TABLE IF NOT EXISTS application_category_opens (
category INTEGER PRIMARY KEY,
num_opens INTEGER DEFAULT 0
);
CREATE TABLE IF NOT EXISTS bssid_obs (
ssid TEXT,
place INTEGER,
cnt INTEGER DEFAULT 0,
UNIQUE (ssid, place)
);
CREATE TABLE IF NOT EXISTS app_use (
hour INTEGER,
day_of_week INTEGER,
cnt INTEGER DEFAULT 0,
UNIQUE (hour, day_of_week)
);
