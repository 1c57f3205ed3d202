// Stand-in for PacketEvents' PacketType: not PacketEvents. Names of the play packets a client sends.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {

    private PacketType() {
    }

    public static final class Play {

        private Play() {
        }

        /**
         * Fewer constants than PacketEvents' own Play.Client enum.
         */
        public enum Client implements PacketTypeCommon {
            ANIMATION, CHAT_ACK, CHAT_COMMAND, CHAT_COMMAND_UNSIGNED, CHAT_MESSAGE, CLICK_WINDOW, CLICK_WINDOW_BUTTON,
            CLIENT_SETTINGS, CLIENT_STATUS, CLOSE_WINDOW, CRAFT_RECIPE_REQUEST, CREATIVE_INVENTORY_ACTION, EDIT_BOOK,
            ENTITY_ACTION, HELD_ITEM_CHANGE, INTERACT_ENTITY, KEEP_ALIVE, NAME_ITEM, PICK_ITEM, PLAYER_ABILITIES,
            PLAYER_BLOCK_PLACEMENT, PLAYER_DIGGING, PLAYER_FLYING, PLAYER_POSITION, PLAYER_POSITION_AND_ROTATION,
            PLAYER_ROTATION, PLUGIN_MESSAGE, PONG, SELECT_TRADE, STEER_VEHICLE, TAB_COMPLETE, TELEPORT_CONFIRM,
            UPDATE_SIGN, USE_ITEM, VEHICLE_MOVE
        }
    }
}
