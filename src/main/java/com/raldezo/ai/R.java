package com.raldezo.ai;

public final class R {
    private R() {}

    public static final class color {
        public static int card = 2131034155;
        public static int rose = 2131034201;
        public static int rose_dark = 2131034202;
        public static int stroke = 2131034207;
        public static int success = 2131034208;
        public static int surface = 2131034209;
        public static int text_primary = 2131034216;
        public static int text_secondary = 2131034217;

        private color() {}
    }

    public static final class drawable {
        public static int bg_button = 2131165263;
        public static int bg_card = 2131165264;
        public static int ic_app = 2131165294;

        private drawable() {}
    }

    public static final class id {
        public static int btnAddCloset = 2131230788;
        public static int btnAddNote = 2131230789;
        public static int btnAnalyze = 2131230790;
        public static int btnAnalyzeVideo = 2131230791;
        public static int btnCamera = 2131230792;
        public static int btnCare = 2131230793;
        public static int btnCloset = 2131230794;
        public static int btnClosetCamera = 2131230795;
        public static int btnClosetGallery = 2131230796;
        public static int btnClosetTools = 2131230797;
        public static int btnDeleteAll = 2131230798;
        public static int btnExport = 2131230799;
        public static int btnExtractFrame = 2131230800;
        public static int btnFriends = 2131230801;
        public static int btnGallery = 2131230802;
        public static int btnGoAnalyze = 2131230803;
        public static int btnInvite = 2131230804;
        public static int btnLife = 2131230805;
        public static int btnMe = 2131230806;
        public static int btnOrganize = 2131230807;
        public static int btnOutfit = 2131230808;
        public static int btnPhoto = 2131230809;
        public static int btnPickVideo = 2131230810;
        public static int btnRecord = 2131230811;
        public static int btnSaveCloset = 2131230812;
        public static int btnSelfieGuide = 2131230813;
        public static int btnSettings = 2131230814;
        public static int btnShare = 2131230815;
        public static int btnShouldBuy = 2131230816;
        public static int btnSpeechWords = 2131230817;
        public static int btnSyncNow = 2131230818;
        public static int btnVideo = 2131230819;
        public static int btnVoice = 2131230820;
        public static int btnWhatsApp = 2131230821;
        public static int care15 = 2131230823;
        public static int care30 = 2131230824;
        public static int care5 = 2131230825;
        public static int careHome = 2131230826;
        public static int careResult = 2131230827;
        public static int closetCount = 2131230832;
        public static int closetList = 2131230833;
        public static int closetPreview = 2131230834;
        public static int frameSeek = 2131230859;
        public static int guideStatus = 2131230861;
        public static int imagePreview = 2131230870;
        public static int itemCategory = 2131230873;
        public static int itemColor = 2131230874;
        public static int itemLocation = 2131230875;
        public static int itemName = 2131230876;
        public static int itemNotes = 2131230877;
        public static int notesList = 2131230889;
        public static int phoneInput = 2131230897;
        public static int previewView = 2131230898;
        public static int privacyBanner = 2131230899;
        public static int resultText = 2131230904;
        public static int searchCloset = 2131230911;
        public static int syncStatus = 2131230936;
        public static int toolsResult = 2131230959;
        public static int videoInfo = 2131230966;
        public static int voiceResult = 2131230972;

        private id() {}
    }

    public static final class layout {
        public static int activity_add_closet = 2131427356;
        public static int activity_care = 2131427357;
        public static int activity_closet = 2131427358;
        public static int activity_closet_tools = 2131427359;
        public static int activity_friends = 2131427360;
        public static int activity_life = 2131427361;
        public static int activity_main = 2131427362;
        public static int activity_me = 2131427363;
        public static int activity_photo_analysis = 2131427364;
        public static int activity_selfie_guide = 2131427365;
        public static int activity_settings = 2131427366;
        public static int activity_video_analysis = 2131427367;
        public static int activity_voice_practice = 2131427368;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131492892;

        private string() {}
    }

    public static final class style {
        public static int HomeButton = 2131558561;
        public static int PrimaryButton = 2131558572;
        public static int Theme_RaldeZo = 2131558668;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131689472;
        public static int locales_config = 2131689473;

        private xml() {}
    }
}
