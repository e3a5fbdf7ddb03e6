package com.elnenex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent                 = 2131034137;
        public static int background             = 2131034142;
        public static int badge_shopee           = 2131034147;
        public static int badge_tiktok           = 2131034148;
        public static int badge_tokopedia        = 2131034149;
        public static int border                 = 2131034150;
        public static int card_bg                = 2131034161;
        public static int primary                = 2131034870;
        public static int primary_dark           = 2131034871;
        public static int status_complete        = 2131034886;
        public static int status_partial         = 2131034887;
        public static int text_primary           = 2131034894;
        public static int text_secondary         = 2131034895;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_search_input        = 2131165305;
    }

    public static final class id {
        private id() {}
        public static int btnActivate            = 2131230818;
        public static int btnBack                = 2131230819;
        public static int btnCancel              = 2131230820;
        public static int btnCloseBubble         = 2131230821;
        public static int btnCopyLink            = 2131230822;
        public static int btnDeactivate          = 2131230823;
        public static int btnDelete              = 2131230824;
        public static int btnDeletePhoto         = 2131230825;
        public static int btnExportJson          = 2131230826;
        public static int btnExportZip           = 2131230827;
        public static int btnFilterAll           = 2131230828;
        public static int btnFilterComplete      = 2131230829;
        public static int btnFilterPartial       = 2131230830;
        public static int btnHelp                = 2131230831;
        public static int btnManualInput         = 2131230832;
        public static int btnOpenLink            = 2131230833;
        public static int btnPresetLocal         = 2131230834;
        public static int btnPresetProd          = 2131230835;
        public static int btnSave                = 2131230836;
        public static int btnSingleExportZip     = 2131230837;
        public static int btnSyncAll             = 2131230838;
        public static int btnUpdateExisting      = 2131230839;
        public static int bubbleCard             = 2131230840;
        public static int cardActiveLicense      = 2131230845;
        public static int cardDuplicate          = 2131230846;
        public static int cardFloatingNotice     = 2131230847;
        public static int cardImagePreview       = 2131230848;
        public static int cardLicense            = 2131230849;
        public static int cardSelectionBar       = 2131230850;
        public static int cbSelect               = 2131230852;
        public static int etDescription          = 2131230930;
        public static int etLicenseKey           = 2131230931;
        public static int etSearch               = 2131230932;
        public static int etServerUrl            = 2131230933;
        public static int etTitle                = 2131230934;
        public static int etUrl                  = 2131230935;
        public static int frameThumb             = 2131230954;
        public static int ivDetailImage          = 2131230987;
        public static int ivPreview              = 2131230988;
        public static int ivProductThumb         = 2131230989;
        public static int layoutEmpty            = 2131230994;
        public static int layoutGalleryThumbnails = 2131230995;
        public static int layoutLoading          = 2131230996;
        public static int pbBubbleLoading        = 2131231112;
        public static int rvProducts             = 2131231133;
        public static int scrollGallery          = 2131231140;
        public static int switchFloating         = 2131231196;
        public static int tilLicenseKey          = 2131231227;
        public static int tilServerUrl           = 2131231228;
        public static int tvActiveExpiry         = 2131231248;
        public static int tvActiveKey            = 2131231249;
        public static int tvAppTitle             = 2131231250;
        public static int tvBubbleIcon           = 2131231251;
        public static int tvBubbleLabel          = 2131231252;
        public static int tvCompletenessBadge    = 2131231253;
        public static int tvDetailDate           = 2131231254;
        public static int tvDetailDescription    = 2131231255;
        public static int tvDetailPlatform       = 2131231256;
        public static int tvDetailStatus         = 2131231257;
        public static int tvDetailTitle          = 2131231258;
        public static int tvDetailUrl            = 2131231259;
        public static int tvDeviceAlias          = 2131231260;
        public static int tvDuplicateDetail      = 2131231261;
        public static int tvHardwareId           = 2131231262;
        public static int tvLicenseIcon          = 2131231263;
        public static int tvLicenseSubtitle      = 2131231264;
        public static int tvLicenseTitle         = 2131231265;
        public static int tvLoadingText          = 2131231266;
        public static int tvNoticeDetail         = 2131231267;
        public static int tvNoticeTitle          = 2131231268;
        public static int tvPhotoCountBadge      = 2131231269;
        public static int tvPlatformBadge        = 2131231270;
        public static int tvProductDate          = 2131231271;
        public static int tvProductTitle         = 2131231272;
        public static int tvSelectedCount        = 2131231273;
        public static int tvStatusBadge          = 2131231274;
        public static int tvStatusMsg            = 2131231275;
        public static int tvSubtitle             = 2131231276;
        public static int tvTotalCount           = 2131231277;
    }

    public static final class layout {
        private layout() {}
        public static int activity_license       = 2131427356;
        public static int activity_main          = 2131427357;
        public static int activity_product_detail = 2131427358;
        public static int activity_share_preview = 2131427359;
        public static int item_product           = 2131427378;
        public static int view_floating_bubble   = 2131427440;
    }

    public static final class string {
        private string() {}
        public static int accessibility_desc     = 2131623963;
        public static int app_name               = 2131623965;
        public static int btn_cancel             = 2131623973;
        public static int btn_export_json        = 2131623974;
        public static int btn_export_zip         = 2131623975;
        public static int btn_save               = 2131623976;
        public static int empty_products         = 2131623988;
        public static int filter_all             = 2131623994;
        public static int filter_complete        = 2131623995;
        public static int filter_partial         = 2131623996;
        public static int floating_assistant_desc = 2131623997;
        public static int floating_assistant_title = 2131623998;
        public static int search_hint            = 2131624107;
        public static int title_collection       = 2131624115;
    }

    public static final class style {
        private style() {}
        public static int Theme_ElneNex   = 2131690100;
        public static int Theme_ElneNex_Dialog = 2131690101;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 2131820544;
        public static int file_paths             = 2131820545;
    }
}
