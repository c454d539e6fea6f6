package com.beldero.paymentgateway;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int beldero_payment_gateway_service_label = 2131558429;
        public static int beldero_yape_gateway_active_title = 2131558431;

        public static int beldero_yape_gateway_active_text = 2131558430;
        public static int beldero_yape_gateway_channel_name = 2131558433;
        public static int beldero_yape_gateway_channel_description = 2131558432;
    }
}
