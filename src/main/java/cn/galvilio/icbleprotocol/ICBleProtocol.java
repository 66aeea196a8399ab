/*
 * Converts the byte protocols of many scales and rulers into named values and back, one protocol
 * type per instance from create(). Received bytes go to parsePacket, which frames them, checks the
 * checksum and, for types 3 and 14, removes the key's XOR. The data of a Perfect PacketResult then
 * goes to decodeData, which returns maps of named values, and encodeData builds the byte arrays to
 * write, in order. Instances keep state between calls: partial and longFrame hold frames still
 * arriving and mtu sets how encoders split frames, so each byte stream needs its own instance.
 */
package cn.galvilio.icbleprotocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import packet.PacketResult;
import packet.PacketStatus;

/**
 * Framing, checks, decoding and encoding of the scales' byte protocols, one protocol type per
 * instance. Each type is a case in create() and in the per-type dispatch of parsePacket,
 * decodeData and encodeData.
 *
 * <pre>
 * Type 4, BM15 broadcast scale. One advertisement's manufacturer data is one whole frame of
 * 11 bytes; multi-byte values are big-endian:
 *   0     0xBC header
 *   1     state: 0 live weight, 1 locked weight, 2 impedance measured
 *   2     precision: decimal places of the weights (0-3)
 *   3     kg scale division
 *   4     lb scale division
 *   5-6   weight, uint16, in kg x 10^precision
 *   7-8   adc: impedance in ohm, uint16, 0 when none was measured
 *   9     temp: temperature in deg C, int8, 0 when the scale has no sensor
 *   10    checksum: low 8 bits of the sum of bytes 0-9
 * parsePacket: another header or length is Error, a wrong checksum VerifyError, otherwise Perfect
 * with data = bytes 1-9. decodeData(data) gives one map: package_type 1, state, precision,
 * kg_scale_division, lb_scale_division, weight_g, weight_kg, weight_lb, weight_st, weight_st_lb
 * (lb and st_lb from kg at the same precision), adc (Double) and temp (Integer).
 *
 * Shared below: W = weight, uint16, in kg x 10^precision; divisions = kg scale division (high
 * nibble) and lb scale division (low nibble); weights decode to weight_g, weight_kg, weight_lb,
 * weight_st, weight_st_lb (lb at the lb precision); temperature (int16, 0.1 deg C) and adc
 * (impedance, uint16, ohm) decode to Double.
 *
 * Type 3, broadcast weight/fat scale. One advertisement's manufacturer data is one whole frame:
 *   0     0xAC (or 0xCA) header
 *   1     flag byte (see ICBleHandler: broadcast bit, category, subCategory)
 *   2-7   MAC address
 *   8     package_type
 *   9..   body (below)
 *   last  checksum: low 8 bits of the sum of bytes 8 to the one before it
 * Option "key" (the scale's key): when not empty, bytes 8 up to the checksum are XORed with the
 * key's UTF-8 bytes, repeated; the checksum covers the bytes as sent. parsePacket: under 10 bytes
 * or another header is Error, a wrong checksum VerifyError, otherwise Perfect with data = the
 * decrypted bytes 8 up to the checksum. Bodies:
 *   0xCE/0xAE live, 0xCA/0xAA stable, 0xA9 weight with temperature: unit, precision (bits 0-3;
 *         bit 7 has_temperature), divisions, W, temperature
 *   0xAD  weight with state: state (0 live), unit, precision (kg bits 0-3 precision_kg, lb bits
 *         4-7 precision_lb), divisions, W, features (bit 0 dianji = 8 electrodes, bit 1
 *         supportZx, bit 2 supportPh, bit 3 supportHr)
 *   0xCB/0xAB impedance: unit, adc; decoded as {package_type, data: {unit, adc}}
 *   0xA6  unit, adc, bfaType, hr;  0xAF  unit, adc, hr
 *   0xA0 live, 0xA4 stable left/right: precision, divisions, left W, right W (suffixes _l/_r;
 *         weight_percent_l/_r from the two sides)
 * decodeData gives one map: package_type and the named fields; a body of another length or an
 * unknown type gives an empty list.
 *
 * Type 23, the app's side of type 3: encodeData(params, 1) gives one 8-byte payload asking the
 * scale to change its unit: MAC (6 bytes, "mac" without colons), type (1), unit (ICWeightUnit
 * value). The BLE handler advertises it as four 16-bit service UUIDs.
 *
 * Type 11, balance scale: notifications of the connected scale, or bytes 8-15 of the broadcast
 * scale's manufacturer data. Every frame is 8 bytes: 0 package_type (scale) or command (app),
 * 1-6 body, 7 checksum (low 8 bits of the sum of bytes 0-6). parsePacket: another length is
 * Error, a wrong checksum VerifyError, otherwise Perfect with data = bytes 0-6. From the scale:
 *   0xCE/0xAE live, 0xCA/0xAA stable, 0xA9 weight with temperature: precision (bits 0-3; bit 7
 *         has_temperature), divisions, W, temperature, 0
 *   0xC1  centre of pressure: x (int16), y (int16), 0, 0
 *   0xCC  acknowledgement: type (the command acknowledged), state (0 failed), 0 x4
 * From the app, encodeData code -> command: 2 user info -> 0x03 device_type, user_index, sex,
 * age, height (cm), 0; 3 time -> 0x02 device_type, time (uint32, s since 1970), 0; 4 unit ->
 * 0x04 device_type, unit, 0 x4. Code 1 (history) is left out: no caller sends it.
 *
 * Type 2, FFB0 fat scale (notifications) and BM02 broadcast scale (bytes 12-19 of its
 * manufacturer data): 8-byte frames framed as type 11's, with its weight frames
 * (0xCE/0xAE/0xCA/0xAA/0xA9) and acknowledgement 0xCC, and from the scale also:
 *   0x05  point info: point_src (decimals of the raw 0x07 weight), point_kg, point_lb, point_st, 0, 0
 *   0x07  raw weight: state (1 live, 2/3 stable), weight (uint16, kg x 10^point_src), temp
 *         (int16, 0.1 deg C), has_temperature
 *   0x10  the scale computes the body values itself: no fields
 *   0xAD  weight with the scale's unit: state (0 live), unit, precision (kg bits 0-3, lb bits 4-7),
 *         divisions, W
 *   0xCB/0xAB body: type (uint16: 0xFD or 0xA001 impedance, 0xFE one body value, 0xFB none will
 *         follow), state, item, V (uint16). Decoded as {package_type, type, data}; data = {state,
 *         adc = V (Double)}, for 0xFE {state (1 = last), type = item, and the item's value: 1 bmi,
 *         2 fatRate, 3 subcutaneousFat, 4 visceralFat, 5 muscle, 6 bmr, 7 boneMass, 8 moisture,
 *         9 physicalAge, 10 proteinRate; V / 10, but 4, 6 and 9 whole (Integer)}
 *   0xA0/0xC0 live, 0xA4/0xC4 stable left/right: as type 3's 0xA0/0xA4
 * Long frame, the body values the scale computed: 40 bytes sent as two 20-byte notifications (the
 * first alone is Imperfect; the second must start with 0x01): 0 0xAC, 1 device_type, 2 0xFF,
 * 3-4 adc (ohm), 5-18 bmi, fatRate, subcutaneousFat, visceralFat, muscle, boneMass, moisture
 * (uint16, x10 each), 19 physicalAge, 20 0x01, 21-22 proteinRate (x10), 23-24 bmr (kcal),
 * 25-38 0, 39 checksum of bytes 0-38. Perfect with data = bytes 0-38, decoded as package_type 1
 * (all Double but physicalAge).
 * From the app: codes 2, 3, 4 as type 11 (so an acknowledgement of type 3 is the user info's);
 * 1 history -> 0x01 device_type, 0 x5; 5 point info -> 0x05 device_type, 0 x5.
 *
 * Types 6 (A4 worker) and 7 (New worker), fat scales: notifications of the connected scale, or a
 * broadcasting scale's manufacturer data (one frame). Frames, both ways:
 *   0     0xAC header
 *   1     device_type: 0x20 | subCategory when connected, 0xA0 | subCategory when broadcasting
 *   2     package_type (scale) or command code (app)
 *   3     n, the body's length
 *   4..   body
 *   4+n   checksum: low 8 bits of the sum of bytes 0 to 3+n
 * A frame may span notifications: parsePacket keeps its bytes and answers Imperfect until it is
 * whole. Bytes that start no frame or overrun it are Error, a wrong checksum VerifyError, else
 * Perfect with data = bytes 1 to 3+n. Each decoded map has package_type and device_type. Blocks:
 *   S  weight: state (0 live), unit, precision (kg bits 0-3 precision_kg, lb bits 4-7
 *      precision_lb), divisions, W, features (bit 0 dianji = 8 electrodes, bit 1 supportZx,
 *      bit 2 supportPh, bit 3 supportHr, bit 4 has_temperature)
 *   C  left/right: precision (bits 0-3), divisions, left W, right W (suffixes _l/_r;
 *      weight_percent_l/_r from the two sides)
 * Bodies from the scale:
 *   0xA5 (type 7 also 0xAD) S
 *   0xA0 live, 0xA4 final two-foot balance; 0xC0, 0xC4 the same for four feet: C
 *   0xA6  type 6: unit, count (1, or 5 with 8 electrodes), count x adc -> unit, adcs (Doubles);
 *         type 7: unit, bfaType (0: the user's), adc -> unit, bfaType, adc1
 *   0xA7  type 6: data_type (0 final), hr (bpm)
 *   0xA9  type 7: unit, temperature
 *   0xCD  type 6, stored record: S, time (uint32, s since 1970), hr, alg_type, count,
 *         count x adc, then C if supportPh -> weight (S), coord (C or null), uint (S's unit),
 *         time, hr, alg_type, adcs; weight_kg, weight_lb and weight_st_lb (and _l/_r) as Float
 *   0xA8  type 7, stored record: S, time, hr, adc, bfaType, then C if supportPh -> S's keys,
 *         time, hr, adc, bfaType, center (C)
 * From the app, encodeData(params, code) gives one frame with the code as package_type:
 *   type 6: 1 user info -> time, utc_offset (int32, s), unit, user_index, height (cm), weight
 *           (uint16, kg x 10), sex (1 male, 2 female), age
 *   type 7: 4 unit -> unit; 6 time -> time
 * The scales' other setting commands have no caller and are left out.
 *
 * Type 8 (27 worker, scale sub types 7, 9 and 10): frames, framing and blocks S and C as types 6
 * and 7; each decoded map has package_type and device_type. Bodies from the scale:
 *   0xD5  live weight: S, mode; mode 1 adds calibrationMode, battery (255: none), over_weight;
 *         mode 2 adds count, count x ICDeviceFunction code (support_funs)
 *   0xD0  balance: state (0 live), C
 *   0xD6  impedance: mode, alg_type (0: the user's), count, count x adc -> mode, alg_type, adcs;
 *         mode 1 (a reading without live weights before it) adds S after the adcs
 *   0xD7  heart rate: data_type, value -> hr (data_type 0) or state (else)
 *   0xD8  stored record: as type 6's 0xCD, with Double weights and coord null unless supportPh
 * From the app (pieces of mtu bytes): 1 user info (3 for sub types 9 and 10) -> time (uint32),
 * utc_offset (int32, s), unit, user_index, height (cm), weight (uint16, kg x 10), sex (1 male,
 * 2 female), age, ver, peopleType, target_weight (uint16, kg x 10), weight_type, switches (bit 0
 * fun_open_imp, 1 littleweight, 2 banlance, 3 hr, 4 gravity); 2 user list (4 for sub types 9
 * and 10) -> ver, count, per user: user_index, height, weight (uint16, kg x 10), sex, age,
 * target_weight (uint16, kg x 10), weight_type, peopleType. Left out, only sent for setting
 * commands no caller issues: 0xDB Wi-Fi, 0xDC server URL, 0xDD sid, 0xDF light settings and
 * wake-up, and the scale's 0xDD/0xDF answers to them. A broadcasting 27 scale's advertisement
 * carries no frame of this layout: it does not decode.
 *
 * Types 9 and 10 (V3 worker; 10 for sub type 12, whose MTU is 512). Frames, both ways:
 *   0     0xAC header
 *   1     cmd
 *   2     package_index (a reply names the package it answers in its body)
 *   3     unit (ICWeightUnit value)
 *   4     n, the body's length (type 10: 4-5, uint16, the body from 6)
 *   ..    body
 *   last  checksum: low 8 bits of the sum of all bytes before it
 * Framing as types 6 and 7 (Perfect data = bytes 1 up to the checksum); encodeData gives the
 * frame in pieces of mtu bytes. Each decoded map has cmd, package_index and unit. decodeData's
 * params are the last device info map: imp_precision (decimal places of the impedances, 0 when
 * absent). Divisions here decode to kg_division and lb_division; P = precision (kg bits 0-3
 * precision_kg, lb bits 4-7 precision_lb). Bodies from the scale:
 *   160   answer: reply_package_index, state (0 done)
 *   189   answer to a command: reply_cmd
 *   161/170 device info: divisions; bits (0 upwards) supportHr, supportGravity, supportBanlance,
 *         supportOTA, supportOffline, supportUserInfo, pole_support; bits unit_support_kg, _lb,
 *         _st, _jin; bits fun_open_imp, _banlance, _hr, _gravity, _baby_mode, _small_thing; bits
 *         sound_broadcast_enable, sound_effects_enable; one byte each: calc_type, userCount_max,
 *         pole (1: 8 electrodes), freq_count, imp_count, imp_precision, imp_property, alg_type,
 *         alg_type2, batter_type, battery, protocol_ver2, wifi_test_state, sound_language_code,
 *         sound_volume, cer_ver; then three lists, each a count and one byte per code:
 *         support_funs, sound_support_sound_language_list, support_ui_item_list
 *   162   live weight: state (1 weighing, 2 and 3 impedance, 4 heart rate), measure_mode, P,
 *         divisions, W, hr
 *   163   result: M = P, W, hr, bfaType (0: the device's or the user's), count, count x impedance
 *         (uint16, ohm x 10^imp_precision) -> imps (Doubles)
 *   167   result of one user: userId (uint32), divisions, M
 *   164   stored result: time (uint32, s since 1970), M;  165: time, userId, divisions, M
 *   168   users on the scale: type; type 0 adds count, count x (userId (uint32), headSeq,
 *         headIndex, nickNameCS (uint16)) -> userlist
 * From the app, encodeData(params, cmd) with cmd as sent:
 *   176   answer: reply_package_index, state
 *   177/184/186/190 user info: time (uint32), utc_offset (int32, s), U, lang; 192: U with the
 *         nickname. U = user_index, userId (uint32), height (cm), weight, target_weight,
 *         start_weight (uint16 each, kg x 10), sex (1 male), age, peopleType, switches (bits
 *         fun_open_imp, _banlance, _hr, _gravity, _baby_mode, _small_thing), headIndex, headSeq,
 *         nickNameCS (uint16); with the nickname: its length and UTF-8 bytes follow
 *   178/180/187/191/193 user list: protocol_ver, count, count x U (193: with the nicknames)
 *   182   height unit: 1, unit_height
 *   189   command: cmd, param (a String as UTF-8, a number as len bytes, 1 by default)
 * Left out, on no path a caller reaches (setting commands and the scale's reports about them):
 * from the scale 166 Wi-Fi, 169 page shown, 173 file transfer, 175 certificate; from the app 181,
 * 183, 185 (Wi-Fi, server URL, sound), 182 with UI items, 188 file info, 208/209 certificate and
 * 65440 file frames.
 *
 * Type 14, Wyze scale (the Wyze worker; the Wyze OTA worker creates it too). Frames, both ways:
 *   0     0xA5 header
 *   1     package_index
 *   2-3   cmd, uint16
 *   4-5   n, the body's length, uint16
 *   6..   body, XORed with the UTF-8 bytes of "encrypt_key" (option or param), repeated, when it
 *         is not empty
 *   6+n   checksum: low 8 bits of the sum of bytes 0 to 5+n, as sent
 * encodeData writes a frame in pieces of at most mtu bytes (the payload the BLE handler reports
 * after the MTU exchange). parsePacket keeps the bytes of a frame until it is whole (Imperfect);
 * bytes that start no frame or overrun it are Error, a wrong checksum VerifyError, else Perfect
 * with data = bytes 1 to 5+n, the body decrypted. decodeData gives one map: package_index, cmd
 * and the body's fields (its encrypt_key and is_ext params change nothing); a body of another
 * length gives an empty list. Multi-byte values are big-endian. Blocks:
 *   R  precision_kg, precision_lb, divisions (kg_division high nibble, lb_division low), W (at
 *      precision_kg), userId (uint64), sex (1 male), age, height (cm), ahleteMode (1 athlete),
 *      onlyWeight (1 weight only), bfp (uint16, % x 10), then for cmds 0xA808/0xA809 imp
 *      (uint16, ohm), for 0xA824/0xA825 (8 electrodes) count and count x uint16 -> imps (Doubles)
 *   U  userId (uint64), headIndex, headSeq, sex, age, height, ahleteMode (app: ahleetMode),
 *      onlyWeight, targetType (app: target_type), weight, targetStartValue, targetEndValue
 *      (uint16, kg x 100 each), lastImp (uint16, ohm), nickname (length, UTF-8 bytes)
 * From the scale (cmd: body):
 *   0x00F0  key exchange: the key's bytes -> encrypt_key (String)
 *   0xA801  time taken: dtype (2: the scale uses the alternate user codes)
 *   0xA808, 0xA824  measurement: state (0 weighing, 1 impedance started, 2-4 done with the
 *           profile in R, others done), unit (1 kg, 2 lb, 3 st, 4 jin, 0 none), battery (%),
 *           flags (bit 0 support_small_thing, bit 1 fun_open_small_thing), R
 *   0xA809, 0xA825  stored measurements: count, count x (time (uint32, s since 1970), R) -> weights
 *   0xA818, 0xA823  user list: count, count x U -> userlist
 *   any other cmd: a one-byte body -> status (the scale's answer to a command)
 * From the app, encodeData(params, cmd):
 *   0x00F0  key exchange request, empty (sent before there is a key)
 *   0xA801  time: time (uint32, s since 1970), os
 *   0xA818, 0xA823  user list request, empty
 *   0xA819, 0xA822 current user, 0xA81A, 0xA826 user update: time, utc_offset (int32, s),
 *           user_index, U
 *   0xF822  small thing: fun_open_small_thing
 *   any other cmd given "status" (the answer to a scale's message, e.g. 0xA808): status
 * Left out, setting commands no caller issues (no frame is encoded): 0x88 bind, 0xA804 unit,
 * 0xA805 hello, 0xA806 reset, 0xA807 power, 0xA80B, 0xA80F user deletion, 0xA80C bind state,
 * 0xA813, 0xA815 Wi-Fi, 0xA817 pages, 0xA81C screen time, 0xA81E wake-up, 0xA820 upgrade, 0xFFF0
 * server URL and the OTA worker's 0xA0, 0xAF, 0xA5; the scale's Wi-Fi reports (0xA814, 0xA816)
 * and OTA answers (0xA1, 0xA4) decode to an empty list.
 *
 * Type 12, kitchen scale (ICKitchenScaleWorker): 8-byte frames framed as type 11's. From the scale:
 *   0xCA stable, 0xCE live: precision (decimals of the g value), type (1: the next byte is the
 *         scale's unit), unit (ICKitchenScaleUnit value), weight (uint16, g x 10^precision), 0 ->
 *         weight (g), weight_lb and weight_lb_oz (whole lb, then the oz left, 1 decimal),
 *         weight_ml (water, 1 g/ml), weight_fl_oz (US, 2 decimals)
 *   0xCC  unit changed on the scale: unit, 0 x5
 * From the app: 3 unit -> 0x03 device_type, unit, 0 x4. Codes 1 (nutrition facts), 2 (tare),
 * 4 (power off) and 5 (weight) are setting commands no caller issues: left out.
 *
 * Type 16, ruler (ICRulerWorker): 8-byte frames framed as type 11's. From the ruler:
 *   0x07  measurement: state (1 stable), type (body part 1-7, 0 none), distance (uint16, x10, in
 *         the unit last set), 0, 0
 * From the app: 2 body part -> 0x02 type, 0 x5; 3 unit -> 0x03 unit (ICRulerUnit value), 0 x5.
 *
 * Type 17, Gem ruler (ICRulerGemWorker): ASCII commands, each ended by CR, of five
 * comma-separated fields: type (0 measurement), state (1 stable), unit (0 cm, 1 inch), mode, and
 * the distance in that unit, e.g. "0,1,0,1,35.6". decodeData gives one map per measurement:
 * type, state, unit, mode, cm (1 decimal), inch (2 decimals), mm (Integer); other commands are
 * skipped. The worker frames the text itself and writes nothing (its unit and body-part writes
 * have no caller), so type 17 has no framing or encoding.
 *
 * Types 13 and 15, kitchen scale (ICKitchenScaleGeneralWorker; 15 for deviceSubType 2 and up,
 * which raise the MTU): frames framed as types 6 and 7, device_type = 0x40 | subCategory (the
 * advertised flag byte); the app's frames are cut into writes of mtu bytes.
 *   K  unit, weight (uint32, mg), precision (decimals of g, ml and milk ml), foodId (uint32),
 *      userId (uint32) -> unit, weight_mg, weight_g, weight_ml (water, 1 g/ml), weight_ml_milk
 *      (1.03 g/ml), weight_oz, weight_lboz_lb and weight_lboz_oz (whole lb, then the oz left),
 *      weight_floz_us/_uk, weight_floz_milk_us/_uk, their precision_* (oz and fl oz 2, lboz 1),
 *      foodId, userId
 * From the scale (each map also has package_type and device_type):
 *   0xA0  device info: battery type, battery (%), unit type, historyCount, functions (uint16),
 *         data types -> funInfo {batteryType, unitType}, battery, historyCount, funInfo2 and
 *         supportDataTypes (the numbers of the set bits)
 *   0xA1  acknowledgement: cmd, state
 *   0xA6  weight: flags (bit 0 state (1 stable), bit 1 flag (1 negative), bit 2 isTare, bit 3
 *         isOk), K
 *   0xA9/0xAC stored weights: count, count x (K, time (uint32, s since 1970)) -> count, weights
 * From the app, encodeData(params, code) with the code as package_type: 0xD0 user info (device_type
 * below 0x42) -> time, utc_offset (int32, s), userId (uint32), cur_rni, max_rni (uint16), progress;
 * 0xDB user info -> time, utc_offset, userId, count, count x (type, cur_rni, max_rni, progress);
 * 0xD1 reply -> type (the package answered), status. Left out, as they serve setting commands no
 * caller issues: 0xA8, Wi-Fi 0xAB, files 0xAE, foods 0xAF; settings 0xD2, history request 0xD4,
 * foods 0xD5-0xD9 and 0xDC, intake history 0xDA, Wi-Fi 0xB9, file frames 0xFFA0.
 *
 * Type 18, ruler (ICRulerGeneralWorker): frames framed as types 6 and 7, each whole in one
 * notification, or as a broadcasting ruler's manufacturer data (device_type = its flag byte, e.g.
 * 0xD3). The worker parses its ruler's advertisements too: a connected ruler's (AC, flag, MAC) is
 * then Error, not the start of a frame.
 *   L  type (0 length, 1 girth), length (uint16, 0.01 cm), point_cm, point_in (decimals) -> type,
 *      length_src, length_cm, length_in, length_ft, length_ft_in, point_cm, point_in
 * From the ruler: 0xA0 live, 0xA1 final: unit (1 cm, 3 inch), L; 0xA2 stored: unit, then records
 * of L and time (uint32, s since 1970) -> unit, datas. Each map also has package_type, device_type.
 * From the app: 1 settings -> device_type 0, package_type 1: unit (ICRulerUnit value), type
 * (ICRulerMeasureMode value), time (uint32), utc_offset (int32, s).
 *
 * Types 24 (ICNrfOTAWorker) and 26 (ICBaseSTOTAWorker) are not implemented: no caller starts an
 * upgrade, so create() throws for them.
 * </pre>
 */
public class ICBleProtocol {

    /**
     * Pounds per kilogram, used by weight(): 70.5 kg x 2.2046226218 = 155.4259, which rounds to
     * 155.4 lb at one decimal.
     */
    private static final double KG_TO_LB = 2.2046226218;

    /**
     * Largest payload of one written frame; encoders that split commands use it. Workers set it
     * from the connection's MTU.
     */
    public int mtu = 20;

    /**
     * Fixed at creation. Besides choosing the branch in each dispatch, it changes behaviour inside
     * shared code: it tells type 6 from 7 in decodeFrameAC, and it gives type 10 a two-byte length
     * and body offset 5 in parseFramed, decodeV3 and encodeV3.
     */
    private final int type;
    /** Type 2: the first half of a long frame, until its second half arrives. */
    private byte[] longFrame;

    /** Types 6 to 10 and 13 to 15: the bytes of a frame still arriving. */
    private byte[] partial = new byte[0];

    /**
     * Private, so every instance comes from create(), which keeps type to the listed values.
     */
    private ICBleProtocol(int type) {
        this.type = type;
    }

    /**
     * Creates the handler of one protocol type. Throws IllegalArgumentException for a type not
     * implemented here.
     */
    public static ICBleProtocol create(int type) {
        // Types 17 and 23 are accepted here though each lacks some operations. Type 17 has no
        // framing or encoding, type 23 has no framing or decoding, and types 3 and 4 have no
        // encoding; those calls throw UnsupportedOperationException from the dispatch.
        switch (type) {
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 23:
                return new ICBleProtocol(type);
            default:
                throw new IllegalArgumentException("unsupported protocol type " + type);
        }
    }

    /**
     * Frames received bytes (see parsePacket(byte[], Map)) without options.
     */
    public PacketResult parsePacket(byte[] data) {
        // With null options, type 3 and type 14 bodies are returned as received, without any XOR.
        return parsePacket(data, null);
    }

    /**
     * Frames and checks received bytes. Types whose frames span several notifications keep the
     * bytes of an unfinished frame and answer Imperfect until it is complete. options carry
     * type-specific keys such as a decryption key.
     */
    public PacketResult parsePacket(byte[] data, Map<String, ?> options) {
        // Each branch returns a fresh PacketResult, but the parseFramed types and type 2 also
        // change this instance's state. Interleaving the bytes of two streams on one instance
        // therefore mixes their frames.
        switch (type) {
            case 2:
                return parseScale(data);
            case 3:
                return parseBroadcast(data, options);
            case 4:
                return parseBM15(data);
            case 6:
            case 7:
            case 8:
            case 13:
            case 15:
                // Header 0xAC with a one-byte length at index 3, so a body of n bytes makes a
                // frame of 4 + n + 1 bytes.
                return parseFramed(data, 0xAC, 3, 1);
            case 9:
            case 10:
                // Here the length starts at index 4, after cmd, package_index and unit. Type 10
                // reads it as two bytes, so its bodies can exceed 255 bytes.
                return parseFramed(data, 0xAC, 4, type == 10 ? 2 : 1);
            case 11:
            case 12:
            case 16:
                return parseBalance(data);
            case 14:
                // The checksum is checked on the bytes as sent, and only then is the body
                // decrypted. In data, index 0 is package_index, 1-2 cmd and 3-4 the length, so the
                // body starts at 5. An Error, Imperfect or VerifyError result has null data and is
                // returned untouched.
                PacketResult r = parseFramed(data, 0xA5, 4, 2);
                if (r.data != null) xorKey(r.data, 5, r.data.length, options, "encrypt_key");
                return r;
            case 18:
                // Type 18 frames must arrive whole in one call; see parseWholeFrameAC.
                return parseWholeFrameAC(data);
            default:
                throw unsupported("framing");
        }
    }

    /**
     * Decodes a frame body (see decodeData(byte[], int, Map)) without parameters.
     */
    public List<Map<String, Object>> decodeData(byte[] data, int flag) {
        // With null params, type 9 and 10 impedances are left unscaled.
        return decodeData(data, flag, null);
    }

    /**
     * Decodes the body of a perfect frame into maps of named values; an empty list when the body
     * cannot be decoded. flag and params select and feed type-specific decoding.
     */
    public List<Map<String, Object>> decodeData(byte[] data, int flag, Map<String, ?> params) {
        // Each decoder indexes data by its own type's layout, so data should be the data of a
        // Perfect result from this instance's parsePacket. In most branches a body of the wrong
        // length or kind gives an empty list rather than an exception.
        switch (type) {
            case 2:
                return decodeScale(data);
            case 3:
                return decodeBroadcast(data);
            case 4:
                return decodeBM15(data);
            case 6:
            case 7:
                // Types 6, 7, 8, 13, 15 and 18 share one frame layout, so decodeAC checks the
                // length byte and adds package_type and device_type, and the Body passed in picks
                // the fields. decodeFrameAC is an instance method because it reads type to tell 6
                // from 7.
                return decodeAC(data, this::decodeFrameAC);
            case 8:
                return decodeAC(data, ICBleProtocol::decode27);
            case 9:
            case 10:
                // params should be the map last decoded from a 161/170 device info body, which
                // carries imp_precision; without it, impedances are left as read.
                return decodeV3(data, params);
            case 11:
                return decodeBalance(data);
            case 12:
                return decodeKitchen(data);
            case 13:
            case 15:
                return decodeAC(data, ICBleProtocol::decodeKitchenGeneral);
            case 14:
                return decodeWyze(data);
            case 16:
                return decodeRuler(data);
            case 17:
                return decodeGem(data);
            case 18:
                return decodeAC(data, ICBleProtocol::decodeRulerGeneral);
            default:
                throw unsupported("decoding");
        }
    }

    /**
     * Encodes the command cmd with the values in params into the frames to write, in order.
     */
    public List<byte[]> encodeData(Map<String, ?> params, int cmd) {
        switch (type) {
            // types 3 and 4 only advertise and take no commands
            case 2:
                // Type 2 adds codes 1 and 5 and hands every other code to type 11's encoder.
                return encodeScale(params, cmd);
            case 6:
            case 7:
                // Types 6 and 7 write each command as one frame whatever mtu is.
                return encodeFrameAC(params, cmd);
            case 8:
                return encode27(params, cmd);
            case 9:
            case 10:
                return encodeV3(params, cmd);
            case 11:
                return encodeBalance(params, cmd);
            case 12:
                return encodeKitchen(params, cmd);
            case 13:
            case 15:
                return encodeKitchenGeneral(params, cmd);
            case 14:
                return encodeWyze(params, cmd);
            case 16:
                return encodeRuler(params, cmd);
            case 18:
                return encodeRulerGeneral(params, cmd);
            case 23:
                return encodeUnitAdv(params, cmd);
            default:
                throw unsupported("encoding");
        }
    }

    /**
     * Returns the exception instead of throwing it, so each dispatch can write throw
     * unsupported(...) in its default branch and still satisfy the compiler's return check.
     */
    private UnsupportedOperationException unsupported(String what) {
        return new UnsupportedOperationException("protocol type " + type + " has no " + what);
    }

    /**
     * Grams per ounce; 16 ounces make the pound used by the lb/oz splits.
     */
    private static final double G_PER_OZ = 28.349523125;
    /**
     * Millilitres per US and UK fluid ounce. The decoders treat grams of water as millilitres, so
     * 100 g gives 100 / 29.5735295625 = 3.38 US fl oz.
     */
    private static final double ML_PER_FLOZ_US = 29.5735295625;
    private static final double ML_PER_FLOZ_UK = 28.4130625;
    /**
     * Grams per millilitre of milk: g / 1.03 gives the milk volume, so 103 g reads as 100 ml.
     */
    private static final double MILK_G_PER_ML = 1.03;

    /**
     * Decodes a type 12 body of 7 bytes: package_type, then six bytes.
     */
    private static List<Map<String, Object>> decodeKitchen(byte[] b) {
        List<Map<String, Object>> result = new ArrayList<>();
        // A null or other-length body gets pt -1, which falls to the final branch and yields an
        // empty list.
        int pt = b == null || b.length != 7 ? -1 : b[0] & 0xff;
        Map<String, Object> m = new HashMap<>();
        if (pt == 0xCC) {
            m.put("unit", b[1] & 0xff);
        } else if (pt == 0xCA || pt == 0xCE) {
            int p = b[1] & 0xff;
            // For example, weight bytes 0x04 0xD2 with precision 1 give 1234 / 10 = 123.4 g.
            double g = u16(b, 4) / Math.pow(10, p);
            m.put("precision", p);
            m.put("type", b[2] & 0xff);
            m.put("unit", b[3] & 0xff);
            m.put("weight", g);
            // Ounces are rounded to one decimal before the split: 500 g becomes 17.637 -> 17.6 oz,
            // then 1 lb with 1.6 oz left.
            split(m, round(g / G_PER_OZ, 1), 16, 1, "weight_lb", "weight_lb_oz");
            m.put("weight_ml", g);
            // Example: 123.4 g / 29.5735295625 = 4.1727, kept as 4.17.
            m.put("weight_fl_oz", round(g / ML_PER_FLOZ_US, 2));
        } else {
            return result;
        }
        m.put("package_type", pt);
        result.add(m);
        return result;
    }

    /**
     * Only a 7-byte body of package_type 0x07 decodes. The distance keeps one decimal, so raw 356
     * gives 35.6 in whatever unit the ruler was last set to; the body does not carry the unit
     * itself.
     */
    private static List<Map<String, Object>> decodeRuler(byte[] b) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (b == null || b.length != 7 || b[0] != 0x07) return result;
        Map<String, Object> m = new HashMap<>();
        m.put("package_type", 7);
        m.put("state", b[1] & 0xff);
        m.put("type", b[2] & 0xff);
        m.put("distance", u16(b, 3) / 10.0);
        result.add(m);
        return result;
    }

    /**
     * Type 12 writes only the unit command: 0x03, device_type, unit, four zeros and the checksum.
     */
    private static List<byte[]> encodeKitchen(Map<String, ?> p, int cmd) {
        if (cmd != 3) throw new IllegalArgumentException("protocol type 12 has no command " + cmd);
        return frame8(3, num(p, "device_type"), num(p, "unit"));
    }

    private static List<byte[]> encodeRuler(Map<String, ?> p, int cmd) {
        if (cmd != 2 && cmd != 3) throw new IllegalArgumentException("protocol type 16 has no command " + cmd);
        // The code itself is the first byte; byte 1 is the body part for code 2 and the unit for
        // code 3.
        return frame8(cmd, num(p, cmd == 2 ? "type" : "unit"));
    }

    /** An 8-byte frame (types 2, 11, 12 and 16): the given leading bytes, zeros, the checksum. */
    private static List<byte[]> frame8(int... head) {
        // Each value is cast to a byte, so only its low 8 bits are kept. Up to seven values fit
        // before the checksum at index 7, and unused bytes stay 0.
        byte[] f = new byte[8];
        for (int i = 0; i < head.length; i++) {
            f[i] = (byte) head[i];
        }
        // For frame8(3, 0x12, 1) the sum is 3 + 18 + 1 = 22, so the last byte is 0x16; larger sums
        // keep only their low 8 bits.
        f[7] = (byte) sum(f, 0, 7);
        // Returns a modifiable list holding one frame, matching the return type of the encoders
        // that split frames into pieces.
        return new ArrayList<>(Arrays.asList(f));
    }

    /**
     * One buffer may hold several commands, each ended by CR, and trimming also removes a LF or
     * spaces around a command. Commands with another field count, or with a first field other than
     * 0, are skipped. A measurement with a non-numeric field throws NumberFormatException out of
     * the method.
     */
    private static List<Map<String, Object>> decodeGem(byte[] data) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (String command : new String(data, StandardCharsets.US_ASCII).split("\r")) {
            String[] f = command.trim().split(",");
            if (f.length != 5 || !f[0].equals("0")) continue;
            int unit = Integer.parseInt(f[2]);
            // Unit 0 is cm and any other unit is read as inches: "0,1,1,1,14.0" gives 35.56 cm,
            // stored as cm 35.6, inch 14.0 and mm 356.
            double cm = Double.parseDouble(f[4]) * (unit == 0 ? 1 : 2.54);
            Map<String, Object> m = new HashMap<>();
            m.put("type", 0);
            m.put("state", Integer.parseInt(f[1]));
            m.put("unit", unit);
            m.put("mode", Integer.parseInt(f[3]));
            m.put("cm", round(cm, 1));
            m.put("inch", round(cm / 2.54, 2));
            m.put("mm", (int) Math.round(cm * 10));
            result.add(m);
        }
        return result;
    }

    /**
     * b is the frame from device_type on: b[0] device_type, b[1] package_type, b[2] n, so the body
     * starts at b[3]. Each case first checks n against the body's fixed or counted size. A false
     * return makes decodeAC give an empty list.
     */
    private static boolean decodeKitchenGeneral(Map<String, Object> m, byte[] b, int n, int pt) {
        switch (pt) {
            case 0xA0:
                if (n != 7) return false;
                HashMap<String, Integer> fun = new HashMap<>();
                fun.put("batteryType", b[3] & 0xff);
                fun.put("unitType", b[5] & 0xff);
                m.put("funInfo", fun);
                m.put("battery", b[4] & 0xff);
                m.put("historyCount", b[6] & 0xff);
                // The 16-bit function word and the data-type byte become the numbers of their set
                // bits, e.g. 0x0005 -> [0, 2].
                m.put("funInfo2", setBits(u16(b, 7), 16));
                m.put("supportDataTypes", setBits(b[9] & 0xff, 8));
                break;
            case 0xA1:
                if (n != 2) return false;
                m.put("cmd", b[3] & 0xff);
                m.put("state", b[4] & 0xff);
                break;
            case 0xA6:
                if (n != 15) return false;
                // Only bits 0-3 of the flag byte are read, and each is masked with 1, so the
                // byte's sign does not matter.
                m.put("state", b[3] & 1);
                m.put("flag", b[3] >> 1 & 1);
                m.put("isTare", b[3] >> 2 & 1);
                m.put("isOk", b[3] >> 3 & 1);
                kitchenWeight(m, b, 4);
                break;
            case 0xA9: case 0xAC:
                // Each stored weight is 18 bytes, block K (14) then a 4-byte time, after the count
                // byte. The count is read only when n >= 1; an empty body gets count -1 and then
                // fails the size check (0 != -17).
                int count = n < 1 ? -1 : b[3] & 0xff;
                if (n != 1 + 18 * count) return false;
                m.put("count", count);
                m.put("weights", timedRecords(b, 18, (w, o) -> kitchenWeight(w, b, o)));
                break;
            default:
                return false;
        }
        return true;
    }

    /** Records of size bytes from offset 4 to the end of b: what block puts for offset o, then time (uint32). */
    private static List<Map<String, Object>> timedRecords(byte[] b, int size, BiConsumer<Map<String, Object>, Integer> block) {
        // Walks records to the end of b with no bound check of its own. The caller must already
        // have checked that the body after its one leading byte is a whole number of records. The
        // time comes from each record's last four bytes.
        List<Map<String, Object>> list = new ArrayList<>();
        for (int o = 4; o < b.length; o += size) {
            Map<String, Object> r = new HashMap<>();
            block.accept(r, o);
            r.put("time", u32(b, o + size - 4));
            list.add(r);
        }
        return list;
    }

    /** Block K of types 13 and 15 from offset o. */
    private static void kitchenWeight(Map<String, Object> m, byte[] b, int o) {
        // Every derived value starts from g, which is mg rounded to p decimals. 250000 mg with p 1
        // gives 250.0 g, 242.7 ml of milk, 8.82 oz, 0 lb 8.8 oz, 8.45 US fl oz and 8.8 UK fl oz.
        int mg = u32(b, o + 1);
        int p = b[o + 5] & 0xff;
        double g = round(mg / 1000.0, p);
        double milk = g / MILK_G_PER_ML;
        m.put("unit", b[o] & 0xff);
        m.put("weight_mg", mg);
        m.put("weight_g", g);
        m.put("weight_ml", g);
        m.put("weight_ml_milk", round(milk, p));
        m.put("weight_oz", round(g / G_PER_OZ, 2));
        split(m, round(g / G_PER_OZ, 1), 16, 1, "weight_lboz_lb", "weight_lboz_oz");
        m.put("weight_floz_us", round(g / ML_PER_FLOZ_US, 2));
        m.put("weight_floz_uk", round(g / ML_PER_FLOZ_UK, 2));
        m.put("weight_floz_milk_us", round(milk / ML_PER_FLOZ_US, 2));
        m.put("weight_floz_milk_uk", round(milk / ML_PER_FLOZ_UK, 2));
        // g, ml and milk ml share the scale's precision, while the imperial values are fixed at
        // two decimals and the lb/oz remainder at one.
        for (String k : new String[] {"g", "ml", "ml_milk"}) {
            m.put("precision_" + k, p);
        }
        for (String k : new String[] {"oz", "floz_us", "floz_uk", "floz_milk_us", "floz_milk_uk"}) {
            m.put("precision_" + k, 2);
        }
        m.put("precision_lboz", 1);
        // foodId and userId come from the block's last eight bytes, at offsets 6 and 10 of the
        // 14-byte block.
        m.put("foodId", u32(b, o + 6));
        m.put("userId", u32(b, o + 10));
    }

    /**
     * The body is built in a 255-byte buffer, the most a one-byte length can describe. With 12
     * bytes of header fields and a count byte, 0xDB fits at most 40 entries of 6 bytes; a 41st
     * makes put throw BufferOverflowException.
     */
    private List<byte[]> encodeKitchenGeneral(Map<String, ?> p, int cmd) {
        ByteBuffer body = ByteBuffer.allocate(255);
        if (cmd == 0xD0 || cmd == 0xDB) {
            body.putInt(num(p, "time")).putInt(num(p, "utc_offset")).putInt(num(p, "userId"));
            // For 0xD0 the params map itself is the single entry, with no count or type byte; 0xDB
            // reads the list under rnis.
            @SuppressWarnings("unchecked")
            List<Map<String, ?>> rnis = cmd == 0xD0 ? Arrays.<Map<String, ?>>asList(p) : (List<Map<String, ?>>) p.get("rnis");
            if (cmd == 0xDB) body.put((byte) rnis.size());
            for (Map<String, ?> r : rnis) {
                if (cmd == 0xDB) body.put((byte) num(r, "type"));
                body.putShort((short) num(r, "cur_rni")).putShort((short) num(r, "max_rni")).put((byte) num(r, "progress"));
            }
        } else if (cmd == 0xD1) {
            body.put((byte) num(p, "type")).put((byte) num(p, "status"));
        } else {
            throw new IllegalArgumentException("protocol type " + type + " has no command " + cmd);
        }
        // The frame is split into writes of mtu bytes, so mtu must be set from the connection
        // before encoding.
        return frame(new byte[] {(byte) 0xAC, (byte) num(p, "device_type"), (byte) cmd}, body, 1, mtu);
    }

    /** Type 18: a frame as types 6 and 7 that arrived whole; the start of one is Error too. */
    private PacketResult parseWholeFrameAC(byte[] data) {
        // partial is cleared before and after parsing, so neither an earlier fragment nor this
        // data carries over: each call judges its data alone.
        partial = new byte[0];
        PacketResult result = parseFramed(data, 0xAC, 3, 1);
        partial = new byte[0];
        // An incomplete frame becomes Error, so data that only starts like a frame, such as a
        // connected ruler's advertisement, is rejected at once.
        return result.status == PacketStatus.ICBlePacketStatusImperfect
                ? new PacketResult(PacketStatus.ICBlePacketStatusError, null) : result;
    }

    /**
     * Live, final and stored bodies all start with the unit byte at b[3]. The unit is added after
     * the length keys because block L has no unit of its own.
     */
    private static boolean decodeRulerGeneral(Map<String, Object> m, byte[] b, int n, int pt) {
        if (pt == 0xA0 || pt == 0xA1) {
            if (n != 6) return false;
            rulerLength(m, b, 4);
        } else if (pt == 0xA2) {
            // A stored body is the unit byte followed by 9-byte records, block L (5) then the
            // time. n = 0 gives -1 % 9 = -1 and is rejected.
            if ((n - 1) % 9 != 0) return false;
            m.put("datas", timedRecords(b, 9, (d, o) -> rulerLength(d, b, o)));
        } else {
            return false;
        }
        m.put("unit", b[3] & 0xff);
        return true;
    }

    /** Block L of type 18 from offset o. */
    private static void rulerLength(Map<String, Object> m, byte[] b, int o) {
        // src counts hundredths of a cm, so inches are src / 254. src 3560 with point_cm 1 and
        // point_in 2 gives 35.6 cm, 14.02 in and 1 ft 2.02 in.
        int src = u16(b, o + 1);
        int pcm = b[o + 3] & 0xff;
        int pin = b[o + 4] & 0xff;
        double in = round(src / 254.0, pin);
        m.put("type", b[o] & 0xff);
        m.put("length_src", src);
        m.put("length_cm", round(src / 100.0, pcm));
        m.put("length_in", in);
        split(m, in, 12, pin, "length_ft", "length_ft_in");
        m.put("point_cm", pcm);
        m.put("point_in", pin);
    }

    private List<byte[]> encodeRulerGeneral(Map<String, ?> p, int cmd) {
        // The body is exactly ten bytes: unit, type, time and utc_offset. It follows device_type 0
        // and package_type 1, since cmd is always 1 here.
        if (cmd != 1) throw new IllegalArgumentException("protocol type 18 has no command " + cmd);
        ByteBuffer body = ByteBuffer.allocate(10);
        body.put((byte) num(p, "unit")).put((byte) num(p, "type")).putInt(num(p, "time")).putInt(num(p, "utc_offset"));
        return frame(new byte[] {(byte) 0xAC, 0, (byte) cmd}, body, 1, mtu);
    }

    /**
     * Big-endian 32 bits. The result is a Java int, so a value with the top bit set comes out
     * negative.
     */
    private static int u32(byte[] b, int o) {
        return u16(b, o) << 16 | u16(b, o + 2);
    }

    /**
     * Rounds half up through Math.round on the scaled value: round(4.3528, 1) = 44 / 10 = 4.4.
     * places 0 gives a whole number as a double.
     */
    private static double round(double v, int places) {
        double s = Math.pow(10, places);
        return Math.round(v * s) / s;
    }

    /** The numbers of the set bits among the low n bits of mask. */
    private static List<Integer> setBits(int mask, int n) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if ((mask >> i & 1) != 0) list.add(i);
        }
        return list;
    }

    /** XORs b[from..to) with the UTF-8 bytes of p's value of name, repeated, when it is not empty. */
    private static void xorKey(byte[] b, int from, int to, Map<String, ?> p, String name) {
        // A null map, a missing key or an empty string leaves b as it is. Because XOR undoes
        // itself, the same routine decrypts in parsePacket and encrypts in encodeWyze, and key
        // byte 0 always meets the byte at from.
        Object key = p == null ? null : p.get(name);
        byte[] k = key == null ? new byte[0] : key.toString().getBytes(StandardCharsets.UTF_8);
        for (int i = from; k.length > 0 && i < to; i++) {
            b[i] ^= k[(i - from) % k.length];
        }
    }

    /**
     * b starts at package_index, so the big-endian buffer reads package_index, cmd and n before
     * the body. A body too short for its layout throws BufferUnderflowException inside the try and
     * gives an empty list. The final hasRemaining check rejects a body with bytes left over, so
     * only exact lengths decode.
     */
    private static List<Map<String, Object>> decodeWyze(byte[] b) {
        List<Map<String, Object>> result = new ArrayList<>();
        ByteBuffer in = ByteBuffer.wrap(b);
        Map<String, Object> m = new HashMap<>();
        try {
            m.put("package_index", u8(in));
            int cmd = in.getShort() & 0xffff;
            // n is used only for the key's length and the one-byte status; parsePacket has already
            // made the body exactly n bytes long.
            int n = in.getShort() & 0xffff;
            m.put("cmd", cmd);
            switch (cmd) {
                case 0x00F0:
                    byte[] key = new byte[n];
                    in.get(key);
                    m.put("encrypt_key", new String(key, StandardCharsets.UTF_8));
                    break;
                case 0xA801:
                    m.put("dtype", u8(in));
                    break;
                case 0xA808:
                case 0xA824:
                    m.put("state", u8(in));
                    m.put("unit", u8(in));
                    m.put("battery", u8(in));
                    int flags = u8(in);
                    m.put("support_small_thing", flags & 1);
                    m.put("fun_open_small_thing", flags >> 1 & 1);
                    wyzeRecord(m, in, cmd == 0xA824);
                    break;
                case 0xA809:
                case 0xA825:
                    List<Map<String, Object>> weights = new ArrayList<>();
                    // The count byte is read first and drives the loop. Each record is a 4-byte
                    // time then block R, whose imps list carries its own count.
                    for (int i = u8(in); i > 0; i--) {
                        Map<String, Object> w = new HashMap<>();
                        w.put("time", in.getInt());
                        wyzeRecord(w, in, cmd == 0xA825);
                        weights.add(w);
                    }
                    m.put("weights", weights);
                    break;
                case 0xA818:
                case 0xA823:
                    List<Map<String, Object>> users = new ArrayList<>();
                    for (int i = u8(in); i > 0; i--) {
                        Map<String, Object> u = new HashMap<>();
                        u.put("userId", in.getLong());
                        for (String k : WYZE_USER_BYTES) {
                            u.put(k, u8(in));
                        }
                        // The user's weights are hundredths of a kg, so 7025 reads as 70.25.
                        // lastImp is a whole number of ohms stored as a Double.
                        u.put("weight", (in.getShort() & 0xffff) / 100.0);
                        u.put("targetStartValue", (in.getShort() & 0xffff) / 100.0);
                        u.put("targetEndValue", (in.getShort() & 0xffff) / 100.0);
                        u.put("lastImp", (double) (in.getShort() & 0xffff));
                        byte[] name = new byte[u8(in)];
                        in.get(name);
                        u.put("nickname", new String(name, StandardCharsets.UTF_8));
                        users.add(u);
                    }
                    m.put("userlist", users);
                    break;
                default:
                    // Any other cmd decodes only as a one-byte status answer; a longer body, such
                    // as a Wi-Fi report, gives an empty list.
                    if (n != 1) return result;
                    m.put("status", u8(in));
            }
        } catch (BufferUnderflowException e) {
            return result;
        }
        // A map is added only when the whole body was consumed.
        if (!in.hasRemaining()) result.add(m);
        return result;
    }

    /**
     * The eight single bytes between a user's userId and weight, in wire order.
     */
    private static final String[] WYZE_USER_BYTES = {"headIndex", "headSeq", "sex", "age", "height",
            "ahleteMode", "onlyWeight", "targetType"};

    /** Block R, with imp, or with imps when eight (8 electrodes). */
    private static void wyzeRecord(Map<String, Object> m, ByteBuffer in, boolean eight) {
        // Reads block R in wire order. The kg value uses precision_kg and the pound values
        // precision_lb, so 7050 with 2 and 1 gives 70.5 kg and 155.4 lb.
        int pk = u8(in);
        int pl = u8(in);
        m.put("precision_kg", pk);
        m.put("precision_lb", pl);
        divisions(m, u8(in), "_division");
        weight(m, "", in.getShort() & 0xffff, pk, pl);
        m.put("userId", in.getLong());
        for (String k : new String[] {"sex", "age", "height", "ahleteMode", "onlyWeight"}) {
            m.put(k, u8(in));
        }
        m.put("bfp", (in.getShort() & 0xffff) / 10.0);
        if (eight) {
            List<Double> imps = new ArrayList<>();
            // With eight electrodes, a count byte gives the number of impedances that follow, each
            // a uint16.
            for (int i = u8(in); i > 0; i--) {
                imps.add((double) (in.getShort() & 0xffff));
            }
            m.put("imps", imps);
        } else {
            m.put("imp", (double) (in.getShort() & 0xffff));
        }
    }

    private static int u8(ByteBuffer in) {
        return in.get() & 0xff;
    }

    /**
     * The body is written into a 512-byte buffer, then XORed with encrypt_key and framed with a
     * two-byte length. Commands with an empty body give a frame of header, zero length and
     * checksum.
     */
    private List<byte[]> encodeWyze(Map<String, ?> p, int cmd) {
        ByteBuffer body = ByteBuffer.allocate(512);
        switch (cmd) {
            case 0x00F0:
            case 0xA818:
            case 0xA823:
                break;
            case 0xA801:
                body.putInt(num(p, "time")).put((byte) num(p, "os"));
                break;
            case 0xA819:
            case 0xA822:
            case 0xA81A:
            case 0xA826:
                body.putInt(num(p, "time")).putInt(num(p, "utc_offset")).put((byte) num(p, "user_index"));
                // userId is read as a long to fill all eight bytes. The three weights that follow
                // are kg x 100, rounded and cut to 16 bits, so 70.25 becomes 7025.
                body.putLong(((Number) p.get("userId")).longValue());
                for (String k : new String[] {"headIndex", "headSeq", "sex", "age", "height", "ahleetMode",
                        "onlyWeight", "target_type"}) {
                    body.put((byte) num(p, k));
                }
                for (String k : new String[] {"weight", "targetStartValue", "targetEndValue"}) {
                    body.putShort((short) Math.round(((Number) p.get(k)).doubleValue() * 100));
                }
                body.putShort((short) Math.round(((Number) p.get("lastImp")).doubleValue()));
                Object nick = p.get("nickname");
                // A missing nickname is sent as length 0 with no bytes.
                byte[] name = nick == null ? new byte[0] : nick.toString().getBytes(StandardCharsets.UTF_8);
                body.put((byte) name.length).put(name);
                break;
            case 0xF822:
                body.put((byte) num(p, "fun_open_small_thing"));
                break;
            default:
                // A command not listed is sent only as an answer. Without status there is nothing
                // to send, so the list is empty.
                if (p.get("status") == null) return new ArrayList<>();
                body.put((byte) num(p, "status"));
        }
        // Only the body bytes up to position are XORed, and before framing, so the checksum covers
        // the encrypted bytes, as parsePacket expects.
        xorKey(body.array(), 0, body.position(), p, "encrypt_key");
        // cmd is written high byte first. package_index must be present, since num throws
        // NullPointerException on a missing key.
        return frame(new byte[] {(byte) 0xA5, (byte) num(p, "package_index"), (byte) (cmd >> 8), (byte) cmd}, body, 2, mtu);
    }

    /**
     * Data shorter than 10 bytes gets head 0, so it fails the header test. The key is removed only
     * after the checksum matches.
     */
    private static PacketResult parseBroadcast(byte[] data, Map<String, ?> options) {
        int head = data == null || data.length < 10 ? 0 : data[0] & 0xff;
        if (head != 0xAC && head != 0xCA) {
            return new PacketResult(PacketStatus.ICBlePacketStatusError, null);
        }
        // From index 8 on is both the checked range and the returned data, so data[0] is
        // package_type.
        PacketResult r = checked(data, 8, 8);
        if (r.data != null) xorKey(r.data, 0, r.data.length, options, "key");
        return r;
    }

    /**
     * Each body length is fixed by its package_type: 8 bytes for the weight bodies and 0xAD, 4 for
     * impedance, 6 for 0xA6, 5 for 0xAF and 7 for the left/right bodies. Any other length, or an
     * unknown type, gives an empty list.
     */
    private static List<Map<String, Object>> decodeBroadcast(byte[] b) {
        List<Map<String, Object>> result = new ArrayList<>();
        int type = b == null || b.length == 0 ? -1 : b[0] & 0xff;
        Map<String, Object> m = new HashMap<>();
        m.put("package_type", type);
        switch (type) {
            // After package_type and unit, weightBlock reads precision, divisions, W and
            // temperature: 1 + 1 + 6 = 8 bytes.
            case 0xCE: case 0xAE: case 0xCA: case 0xAA: case 0xA9:
                if (b.length != 8) return result;
                m.put("unit", b[1] & 0xff);
                weightBlock(m, b, 2);
                break;
            case 0xAD:
                if (b.length != 8) return result;
                stateWeight(m, b, 1);
                bits(m, b[7], "dianji", "supportZx", "supportPh", "supportHr");
                break;
            case 0xCB: case 0xAB:
                if (b.length != 4) return result;
                Map<String, Object> data = new HashMap<>();
                data.put("unit", b[1] & 0xff);
                data.put("adc", (double) u16(b, 2));
                m.put("data", data);
                break;
            case 0xA6: case 0xAF:
                if (b.length != (type == 0xA6 ? 6 : 5)) return result;
                m.put("unit", b[1] & 0xff);
                m.put("adc", (double) u16(b, 2));
                if (type == 0xA6) m.put("bfaType", b[4] & 0xff);
                // hr is the last byte, at index 5 for 0xA6 and at index 4 for 0xAF, which has no
                // bfaType.
                m.put("hr", b[b.length - 1] & 0xff);
                break;
            case 0xA0: case 0xA4:
                if (b.length != 7) return result;
                sides(m, b, 1);
                break;
            default:
                return result;
        }
        result.add(m);
        return result;
    }

    /**
     * mac must hold twelve hex digits, and each pair becomes one byte in order. Unlike the other
     * encoders, no checksum is added: the eight bytes are the whole payload.
     */
    private static List<byte[]> encodeUnitAdv(Map<String, ?> p, int cmd) {
        if (cmd != 1) throw new IllegalArgumentException("protocol type 23 has no command " + cmd);
        String mac = (String) p.get("mac");
        byte[] f = new byte[8];
        for (int i = 0; i < 6; i++) {
            f[i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
        }
        f[6] = (byte) num(p, "type");
        f[7] = (byte) num(p, "unit");
        return new ArrayList<>(Arrays.asList(f));
    }

    private static PacketResult parseBalance(byte[] data) {
        // Covers types 11, 12 and 16 and type 2's short frames, which must be exactly 8 bytes.
        if (data == null || data.length != 8) {
            return new PacketResult(PacketStatus.ICBlePacketStatusError, null);
        }
        // The sum and the data both start at byte 0, so, unlike the framed types, data[0] is the
        // package_type itself.
        return checked(data, 0, 0);
    }

    private static List<Map<String, Object>> decodeBalance(byte[] b) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (b == null || b.length != 7) return result;
        int type = b[0] & 0xff;
        Map<String, Object> m = new HashMap<>();
        m.put("package_type", type);
        switch (type) {
            case 0xCE: case 0xAE: case 0xCA: case 0xAA: case 0xA9:
                weightBlock(m, b, 1);
                break;
            case 0xC1:
                // The (short) casts make x and y signed: 0xFF38 reads as -200.
                m.put("x", (int) (short) u16(b, 1));
                m.put("y", (int) (short) u16(b, 3));
                break;
            case 0xCC:
                m.put("type", b[1] & 0xff);
                m.put("state", b[2] & 0xff);
                break;
            default:
                return result;
        }
        result.add(m);
        return result;
    }

    private static List<byte[]> encodeBalance(Map<String, ?> p, int cmd) {
        int deviceType = num(p, "device_type");
        switch (cmd) {
            case 2:
                // User info in order: 0x03, device_type, user_index, sex, age, height. Values
                // above 255 keep only their low 8 bits.
                return frame8(0x03, deviceType, num(p, "user_index"), num(p, "sex"), num(p, "age"), num(p, "height"));
            case 3:
                int time = num(p, "time");
                // frame8 keeps each value's low byte, so these shifts write time big-endian:
                // 0x5F5E1000 -> 5F 5E 10 00.
                return frame8(0x02, deviceType, time >>> 24, time >>> 16, time >>> 8, time);
            case 4:
                return frame8(0x04, deviceType, num(p, "unit"));
            default:
                throw new IllegalArgumentException("protocol type 11 has no command " + cmd);
        }
    }

    /**
     * A 20-byte notification starting 0xAC with 0xFF at index 2 is kept as the first half of a
     * long frame. The next call always takes and clears it. If that call's data is not a 20-byte
     * second half starting with 0x01, the half is dropped and the data is framed as an 8-byte
     * frame.
     */
    private PacketResult parseScale(byte[] data) {
        if (data != null && data.length == 20 && (data[0] & 0xff) == 0xAC && (data[2] & 0xff) == 0xFF) {
            longFrame = data.clone();
            return new PacketResult(PacketStatus.ICBlePacketStatusImperfect, null);
        }
        byte[] first = longFrame;
        longFrame = null;
        if (first == null || data == null || data.length != 20 || data[0] != 1) {
            return parseBalance(data);
        }
        // The 40 joined bytes carry their checksum at index 39 over bytes 0-38. Those 39 bytes are
        // returned as data, which is the length decodeScale looks for.
        byte[] f = Arrays.copyOf(first, 40);
        System.arraycopy(data, 0, f, 20, 20);
        return checked(f, 0, 0);
    }

    private static final String[] SCALE_ITEMS = {"bmi", "fatRate", "subcutaneousFat", "visceralFat",
            "muscle", "bmr", "boneMass", "moisture", "physicalAge", "proteinRate"};

    /**
     * A 39-byte body is the long frame. A 7-byte body is tried as type 11's first, so 0xC1 also
     * decodes as centre of pressure, and only then as the types below.
     */
    private static List<Map<String, Object>> decodeScale(byte[] b) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Object> m = new HashMap<>();
        if (b != null && b.length == 39) {
            m.put("package_type", 1);
            m.put("adc", (double) u16(b, 3));
            String[] keys = {"bmi", "fatRate", "subcutaneousFat", "visceralFat", "muscle", "boneMass", "moisture"};
            for (int i = 0; i < keys.length; i++) {
                // Seven uint16 values in tenths from index 5, two bytes apart, e.g. 235 -> 23.5.
                m.put(keys[i], u16(b, 5 + 2 * i) / 10.0);
            }
            m.put("physicalAge", b[19] & 0xff);
            m.put("proteinRate", u16(b, 21) / 10.0);
            m.put("bmr", (double) u16(b, 23));
            result.add(m);
            return result;
        }
        result = decodeBalance(b);
        // An empty result on a 7-byte body means decodeBalance did not know the type, so the
        // switch below is tried; any other length stops here.
        if (!result.isEmpty() || b == null || b.length != 7) return result;
        int type = b[0] & 0xff;
        m.put("package_type", type);
        switch (type) {
            case 0x05:
                m.put("point_src", b[1] & 0xff);
                m.put("point_kg", b[2] & 0xff);
                m.put("point_lb", b[3] & 0xff);
                m.put("point_st", b[4] & 0xff);
                break;
            case 0x07:
                m.put("state", b[1] & 0xff);
                // The raw weight stays an unscaled Integer; point_src from a 0x05 frame gives its
                // decimals.
                m.put("weight", u16(b, 2));
                m.put("temp", (short) u16(b, 4) / 10.0);
                m.put("has_temperature", b[6] & 0xff);
                break;
            case 0x10:
                break;
            case 0xAD:
                stateWeight(m, b, 1);
                break;
            case 0xCB: case 0xAB:
                // sub is the uint16 at 1-2, state is at 3, item at 4 and V at 5-6.
                int sub = u16(b, 1);
                int item = b[4] & 0xff;
                int v = u16(b, 5);
                Map<String, Object> data = new HashMap<>();
                data.put("state", b[3] & 0xff);
                // Every sub type but 0xFE, 0xFB included, carries V as adc. A 0xFE item outside
                // 1-10 leaves data with only state.
                if (sub != 0xFE) {
                    data.put("adc", (double) v);
                } else if (item >= 1 && item <= 10) {
                    data.put("type", item);
                    // Items 4, 6 and 9 stay whole Integers and the others are tenths: item 2 with
                    // V 235 gives fatRate 23.5.
                    data.put(SCALE_ITEMS[item - 1], item == 4 || item == 6 || item == 9 ? (Object) v : (Object) (v / 10.0));
                }
                m.put("type", sub);
                m.put("data", data);
                break;
            case 0xA0: case 0xA4: case 0xC0: case 0xC4:
                sides(m, b, 1);
                break;
            default:
                return result;
        }
        result.add(m);
        return result;
    }

    private static List<byte[]> encodeScale(Map<String, ?> p, int cmd) {
        // Codes 1 and 5 are two-byte heads. Other codes go to type 11's encoder, which throws for
        // codes it does not know.
        if (cmd != 1 && cmd != 5) return encodeBalance(p, cmd);
        return frame8(cmd, num(p, "device_type"));
    }

    /** Precision (bits 0-3; bit 7 has_temperature), divisions, W and temperature from offset o. */
    private static void weightBlock(Map<String, Object> m, byte[] b, int o) {
        // Bit 7 is read from the signed byte with a shift and a mask of 1, which gives 0 or 1
        // either way. The temperature is signed tenths: 0x00FA is 25.0 and 0xFF9C is -10.0.
        int precision = b[o] & 0x0f;
        m.put("precision", precision);
        m.put("has_temperature", (b[o] >> 7) & 1);
        divisions(m, b[o + 1], "_scale_division");
        weight(m, "", u16(b, o + 2), precision, precision);
        m.put("temperature", (short) u16(b, o + 4) / 10.0);
    }

    /** The divisions in d: "kg" + name from the high nibble, "lb" + name from the low one. */
    private static void divisions(Map<String, Object> m, int d, String name) {
        // 0x21 gives 2 for kg and 1 for lb.
        m.put("kg" + name, (d >> 4) & 0x0f);
        m.put("lb" + name, d & 0x0f);
    }

    /** The weight keys (with suffix) of raw kg x 10^pk, pounds at pl decimals. */
    private static void weight(Map<String, Object> m, String suffix, int raw, int pk, int pl) {
        // raw 705 at pk and pl 1 gives kg 70.5, g 70500 and lb 155.4259 -> 155.4, then 11 st with
        // 1.4 lb left. The stone split starts from the rounded pounds.
        double kg = raw / Math.pow(10, pk);
        double lb = round(kg * KG_TO_LB, pl);
        m.put("weight_g" + suffix, (int) Math.round(kg * 1000));
        m.put("weight_kg" + suffix, kg);
        m.put("weight_lb" + suffix, lb);
        split(m, lb, 14, pl, "weight_st" + suffix, "weight_st_lb" + suffix);
    }

    /** P from p (kg bits 0-3 precision_kg, lb bits 4-7 precision_lb) and the weight keys of raw at P. */
    private static void precisions(Map<String, Object> m, int p, int raw) {
        // p 0x21 gives precision_kg 1 and precision_lb 2.
        m.put("precision_kg", p & 0x0f);
        m.put("precision_lb", (p >> 4) & 0x0f);
        weight(m, "", raw, p & 0x0f, (p >> 4) & 0x0f);
    }

    /** v as whole units of per (key whole) and what is left (key rest, at places decimals). */
    private static void split(Map<String, Object> m, double v, int per, int places, String whole, String rest) {
        // The cast truncates toward zero: 155.4 / 14 gives 11. The rest, 155.4 - 154 = 1.4, is
        // rounded to places decimals to drop floating error.
        int w = (int) (v / per);
        m.put(whole, w);
        m.put(rest, round(v - per * w, places));
    }

    private static int u16(byte[] b, int o) {
        // Unsigned big-endian 16 bits, 0 to 65535.
        return (b[o] & 0xff) << 8 | (b[o + 1] & 0xff);
    }

    /**
     * Adds the bytes as unsigned values; callers keep only the low 8 bits as the checksum.
     */
    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) {
            s += b[i] & 0xff;
        }
        return s;
    }

    private static int num(Map<String, ?> p, String key) {
        // A missing key throws NullPointerException and a non-number throws ClassCastException.
        // Doubles are cut toward zero, so 170.9 gives 170.
        return ((Number) p.get(key)).intValue();
    }

    /**
     * Types 6 to 10, 13 to 15 and 18: frames that start with header and have the body's length
     * (lengthBytes, big-endian) at lengthAt, then the body and the checksum of all bytes before it.
     * The bytes of an unfinished frame are kept (Imperfect); Perfect data: bytes 1 up to the checksum.
     */
    private PacketResult parseFramed(byte[] data, int header, int lengthAt, int lengthBytes) {
        // The new bytes are appended to any kept from earlier calls. partial is cleared at once,
        // so an Error or a Perfect result drops everything received so far.
        byte[] f = Arrays.copyOf(partial, partial.length + data.length);
        System.arraycopy(data, 0, f, partial.length, data.length);
        partial = new byte[0];
        int h = lengthAt + lengthBytes;
        // h is the header size up to and including the length. need is the whole frame's size, h +
        // n + 1, or -1 while the length has not arrived. For type 6 with n = 2, h = 4 and need =
        // 7.
        int need = f.length < h ? -1 : h + 1 + (lengthBytes == 2 ? u16(f, lengthAt) : f[lengthAt] & 0xff);
        // More bytes than need is Error, not a frame plus the start of the next, so one
        // notification must not carry bytes past a frame's checksum.
        if (f.length == 0 || (f[0] & 0xff) != header || need >= 0 && f.length > need) {
            return new PacketResult(PacketStatus.ICBlePacketStatusError, null);
        }
        // Only here are the bytes kept: when the length is still unknown or the frame is not yet
        // whole.
        if (need < 0 || f.length < need) {
            partial = f;
            return new PacketResult(PacketStatus.ICBlePacketStatusImperfect, null);
        }
        return checked(f, 0, 1);
    }

    /** VerifyError unless f's last byte is the checksum of f[from..last), else Perfect with f[dataFrom..last). */
    private static PacketResult checked(byte[] f, int from, int dataFrom) {
        // The checksum is the low 8 bits of the unsigned sum. Bytes AC 20 A7 02 05 48 sum to 450 =
        // 0x1C2, so the last byte must be 0xC2.
        int last = f.length - 1;
        if ((sum(f, from, last) & 0xff) != (f[last] & 0xff)) {
            return new PacketResult(PacketStatus.ICBlePacketStatusVerifyError, null);
        }
        return new PacketResult(PacketStatus.ICBlePacketStatusPerfect, Arrays.copyOfRange(f, dataFrom, last));
    }

    /** Puts the fields of a body of package_type pt and length n into m; false when it does not decode. */
    private interface Body {
        boolean decode(Map<String, Object> m, byte[] b, int n, int pt);
    }

    /** Types 6, 7, 8, 13, 15 and 18: frames of parseFramed(data, 0xAC, 3, 1) (bytes 1 to 3+n). */
    private static List<Map<String, Object>> decodeAC(byte[] b, Body body) {
        // b is the data from parseFramed, starting at device_type. When the length byte does not
        // match the bytes present, pt becomes -1, every Body rejects it, and the result is empty.
        // package_type and device_type are added only after a successful decode.
        List<Map<String, Object>> result = new ArrayList<>();
        int n = b.length - 3;
        int pt = n < 0 || n != (b[2] & 0xff) ? -1 : b[1] & 0xff;
        Map<String, Object> m = new HashMap<>();
        if (!body.decode(m, b, n, pt)) return result;
        m.put("package_type", pt);
        m.put("device_type", b[0] & 0xff);
        result.add(m);
        return result;
    }

    private boolean decodeFrameAC(Map<String, Object> m, byte[] b, int n, int pt) {
        // a4 is true for type 6 and false for type 7. It picks between the two layouts of shared
        // package types and rejects the types only the other one has.
        boolean a4 = type == 6;
        HashMap<String, Object> c = new HashMap<>();
        switch (pt) {
            case 0xAD:
                // For type 7, 0xAD falls through to 0xA5's block S; type 6 rejects it.
                if (a4) return false;
            case 0xA5:
                if (n != 7) return false;
                weightState(m, b, 3);
                break;
            case 0xA0: case 0xA4: case 0xC0: case 0xC4:
                if (n != 6) return false;
                sides(m, b, 3);
                break;
            case 0xA6:
                // n < 2 is tested first so that b[4] exists before it is read. Type 6 needs unit,
                // count and count uint16 values; type 7 exactly unit, bfaType and one adc.
                if (n < 2 || n != (a4 ? 2 + 2 * (b[4] & 0xff) : 4)) return false;
                m.put("unit", b[3] & 0xff);
                if (a4) {
                    m.put("adcs", adcs(b, 5, b[4] & 0xff));
                } else {
                    m.put("bfaType", b[4] & 0xff);
                    m.put("adc1", (double) u16(b, 5));
                }
                break;
            case 0xA7:
                if (!a4 || n != 2) return false;
                m.put("data_type", b[3] & 0xff);
                m.put("hr", b[4] & 0xff);
                break;
            case 0xA9:
                if (a4 || n != 3) return false;
                m.put("unit", b[3] & 0xff);
                m.put("temperature", (short) u16(b, 4) / 10.0);
                break;
            case 0xCD:
                if (!a4 || !record(m, b, n, true)) return false;
                break;
            case 0xA8:
                // n >= 7 ensures block S is present, and its features byte b[9] has supportPh in
                // bit 2. With that bit the record carries block C and is 21 bytes; without it, 15:
                // S 7, time 4, hr 1, adc 2, bfaType 1.
                if (a4 || n < 7 || n != ((b[9] & 4) != 0 ? 21 : 15)) return false;
                weightState(m, b, 3);
                m.put("time", u32(b, 10));
                m.put("hr", b[14] & 0xff);
                m.put("adc", (double) u16(b, 15));
                m.put("bfaType", b[17] & 0xff);
                if (n == 21) {
                    sides(c, b, 18);
                    m.put("center", c);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    private List<byte[]> encodeFrameAC(Map<String, ?> p, int cmd) {
        // Fifteen bytes is exactly type 6's user info: time 4, utc_offset 4, unit, user_index,
        // height, weight 2, sex, age.
        ByteBuffer body = ByteBuffer.allocate(15);
        if (type == 6 && cmd == 1) {
            body.putInt(num(p, "time")).putInt(num(p, "utc_offset")).put((byte) num(p, "unit"))
                    .put((byte) num(p, "user_index")).put((byte) num(p, "height")).putShort(tenths(p, "weight"))
                    .put((byte) num(p, "sex")).put((byte) num(p, "age"));
        } else if (type == 7 && cmd == 4) {
            body.put((byte) num(p, "unit"));
        } else if (type == 7 && cmd == 6) {
            body.putInt(num(p, "time"));
        } else {
            throw new IllegalArgumentException("protocol type " + type + " has no command " + cmd);
        }
        // The piece size Integer.MAX_VALUE keeps the frame whole whatever mtu is.
        return frame(new byte[] {(byte) 0xAC, (byte) num(p, "device_type"), (byte) cmd}, body, 1, Integer.MAX_VALUE);
    }

    /** Block S of types 6 and 7 from offset o. */
    private static void weightState(Map<String, Object> m, byte[] b, int o) {
        // Block S is seven bytes: stateWeight's six, then a features byte whose bits 0-4 become
        // the five flags.
        stateWeight(m, b, o);
        bits(m, b[o + 6], "dianji", "supportZx", "supportPh", "supportHr", "has_temperature");
    }

    /** State, unit, P, divisions and W from offset o: block S without its features, types 2 and 3's 0xAD. */
    private static void stateWeight(Map<String, Object> m, byte[] b, int o) {
        m.put("state", b[o] & 0xff);
        m.put("unit", b[o + 1] & 0xff);
        // W sits at o+4, after state, unit, P and divisions, and is read at P's two precisions.
        precisions(m, b[o + 2], u16(b, o + 4));
        divisions(m, b[o + 3], "_scale_division");
    }

    /** Block C of types 6 and 7 from offset o. */
    private static void sides(Map<String, Object> m, byte[] b, int o) {
        // Both sides use the same precision for kg and lb.
        int p = b[o] & 0x0f;
        int left = u16(b, o + 2);
        int total = left + u16(b, o + 4);
        m.put("precision", p);
        divisions(m, b[o + 1], "_scale_division");
        weight(m, "_l", left, p, p);
        weight(m, "_r", u16(b, o + 4), p, p);
        // The left share is rounded to tenths of a percent and the right share is 100 minus it,
        // worked in tenths, so the two always sum to 100. Left 300 and right 400 give 42.9 and
        // 57.1; with both sides 0, both shares are 0.
        double percent = total == 0 ? 0 : Math.round(left * 1000.0 / total) / 10.0;
        m.put("weight_percent_l", percent);
        m.put("weight_percent_r", total == 0 ? 0 : Math.round(1000 - percent * 10) / 10.0);
    }

    /**
     * count big-endian uint16 values from offset o, each as a Double; decodeV3 scales them
     * afterwards.
     */
    private static List<Double> adcs(byte[] b, int o, int count) {
        List<Double> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add((double) u16(b, o + 2 * i));
        }
        return list;
    }

    private static boolean decode27(Map<String, Object> m, byte[] b, int n, int pt) {
        switch (pt) {
            case 0xD5:
                // The mode byte follows block S (b[3]-b[9]). n must be 8 for mode 0, 11 for mode
                // 1, or 9 plus the count for mode 2, and n is checked to exceed 8 before the count
                // at b[11] is read. Any other mode, or n under 8, fails.
                int mode = n < 8 ? -1 : b[10] & 0xff;
                if (n != (mode == 0 ? 8 : mode == 1 ? 11 : mode == 2 && n > 8 ? 9 + (b[11] & 0xff) : -1)) return false;
                weightState(m, b, 3);
                m.put("mode", mode);
                if (mode == 1) {
                    m.put("calibrationMode", b[11] & 0xff);
                    m.put("battery", b[12] & 0xff);
                    m.put("over_weight", b[13] & 0xff);
                } else if (mode == 2) {
                    m.put("support_funs", codes(b, 12, b[11] & 0xff));
                }
                break;
            case 0xD0:
                if (n != 7) return false;
                m.put("state", b[3] & 0xff);
                sides(m, b, 4);
                break;
            case 0xD6:
                // count is read only once n reaches 3, so b[5] exists.
                int count = n < 3 ? 0 : b[5] & 0xff;
                // n is mode, alg_type, count and the count uint16 values, plus block S (7 bytes)
                // after them in mode 1. A count of 2 in mode 0 gives n = 7.
                if (n < 3 || n != 3 + 2 * count + (b[3] == 1 ? 7 : 0)) return false;
                m.put("mode", b[3] & 0xff);
                m.put("alg_type", b[4] & 0xff);
                m.put("adcs", adcs(b, 6, count));
                if (b[3] == 1) weightState(m, b, 6 + 2 * count);
                break;
            case 0xD7:
                if (n != 2) return false;
                m.put("data_type", b[3] & 0xff);
                // data_type 0 reports the heart rate; any other value stores the same byte under
                // state instead.
                m.put(b[3] == 0 ? "hr" : "state", b[4] & 0xff);
                break;
            case 0xD8:
                if (!record(m, b, n, false)) return false;
                break;
            default:
                return false;
        }
        return true;
    }

    /** Type 6's 0xCD (weights as Float) and type 8's 0xD8: a stored record; false when n does not fit. */
    private static boolean record(Map<String, Object> m, byte[] b, int n, boolean floats) {
        // Layout: S at b[3], time at b[10], hr at b[14], alg_type at b[15], count at b[16], the
        // adcs from b[17], then C when the features' supportPh bit is set, so n = 14 + 2 x count,
        // plus 6 with C. n is checked to be at least 14 before b[9] and b[16] are read.
        int count = n < 14 ? 0 : b[16] & 0xff;
        boolean ph = n >= 14 && (b[9] & 4) != 0;
        if (n < 14 || n != 14 + 2 * count + (ph ? 6 : 0)) return false;
        HashMap<String, Object> w = new HashMap<>();
        HashMap<String, Object> c = new HashMap<>();
        weightState(w, b, 3);
        if (ph) sides(c, b, 17 + 2 * count);
        // Only type 6 converts the kg, lb and st_lb values, and both sides' values, from Double to
        // Float; the other weight keys stay as decoded.
        for (String k : floats ? new String[] {"weight_kg", "weight_lb", "weight_st_lb"} : new String[0]) {
            w.put(k, ((Double) w.get(k)).floatValue());
            if (ph) {
                c.put(k + "_l", ((Double) c.get(k + "_l")).floatValue());
                c.put(k + "_r", ((Double) c.get(k + "_r")).floatValue());
            }
        }
        m.put("weight", w);
        m.put("coord", ph ? c : null);
        // uint repeats block S's unit next to weight.
        m.put("uint", w.get("unit"));
        m.put("time", u32(b, 10));
        m.put("hr", b[14] & 0xff);
        m.put("alg_type", b[15] & 0xff);
        m.put("adcs", adcs(b, 17, count));
        return true;
    }

    private List<byte[]> encode27(Map<String, ?> p, int cmd) {
        // User info takes 21 bytes. Each listed user takes 10 after the 2-byte ver and count, so
        // the 255-byte buffer fits 25 users. With mtu 20, the 26-byte user info frame goes out as
        // writes of 20 and 6 bytes.
        ByteBuffer body = ByteBuffer.allocate(255);
        if (cmd == 1 || cmd == 3) {
            body.putInt(num(p, "time")).putInt(num(p, "utc_offset")).put((byte) num(p, "unit"))
                    .put((byte) num(p, "user_index")).put((byte) num(p, "height")).putShort(tenths(p, "weight"))
                    .put((byte) num(p, "sex")).put((byte) num(p, "age")).put((byte) num(p, "ver"))
                    .put((byte) num(p, "peopleType")).putShort(tenths(p, "target_weight"))
                    .put((byte) num(p, "weight_type")).put(flags(p, "fun_open_imp", "fun_open_littleweight",
                            "fun_open_banlance", "fun_open_hr", "fun_open_gravity"));
        } else if (cmd == 2 || cmd == 4) {
            List<?> users = (List<?>) p.get("users");
            body.put((byte) num(p, "ver")).put((byte) users.size());
            for (Object o : users) {
                @SuppressWarnings("unchecked") Map<String, ?> u = (Map<String, ?>) o;
                body.put((byte) num(u, "user_index")).put((byte) num(u, "height")).putShort(tenths(u, "weight"))
                        .put((byte) num(u, "sex")).put((byte) num(u, "age")).putShort(tenths(u, "target_weight"))
                        .put((byte) num(u, "weight_type")).put((byte) num(u, "peopleType"));
            }
        } else {
            throw new IllegalArgumentException("protocol type 8 has no command " + cmd);
        }
        return frame(new byte[] {(byte) 0xAC, (byte) num(p, "device_type"), (byte) cmd}, body, 1, mtu);
    }

    /**
     * b starts at cmd: b[0] cmd, b[1] package_index, b[2] unit, then the one-byte (type 9) or
     * two-byte (type 10) length. The body therefore starts at o = 4 or 5, and n is what is left.
     * Each cmd checks n before reading, and an unknown cmd gives an empty list.
     */
    private List<Map<String, Object>> decodeV3(byte[] b, Map<String, ?> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        int o = type == 10 ? 5 : 4;
        int n = b.length - o;
        int cmd = n < 0 ? -1 : b[0] & 0xff;
        HashMap<String, Object> m = new HashMap<>();
        switch (cmd) {
            case 160:
                if (n != 2) return result;
                m.put("reply_package_index", b[o] & 0xff);
                m.put("state", b[o + 1] & 0xff);
                break;
            case 189:
                if (n != 1) return result;
                m.put("reply_cmd", b[o] & 0xff);
                break;
            case 161: case 170:
                // The fixed part is 21 bytes (divisions, four bit bytes and sixteen single bytes),
                // plus at least a count byte for each of the three lists, so 24 is the least. Each
                // list must fit, and the last must end the body exactly.
                if (n < 24) return result;
                divisions(m, b[o], "_division");
                bits(m, b[o + 1], "supportHr", "supportGravity", "supportBanlance", "supportOTA", "supportOffline",
                        "supportUserInfo", "pole_support");
                bits(m, b[o + 2], "unit_support_kg", "unit_support_lb", "unit_support_st", "unit_support_jin");
                bits(m, b[o + 3], "fun_open_imp", "fun_open_banlance", "fun_open_hr", "fun_open_gravity",
                        "fun_open_baby_mode", "fun_open_small_thing");
                bits(m, b[o + 4], "sound_broadcast_enable", "sound_effects_enable");
                String[] one = {"calc_type", "userCount_max", "pole", "freq_count", "imp_count", "imp_precision",
                        "imp_property", "alg_type", "alg_type2", "batter_type", "battery", "protocol_ver2",
                        "wifi_test_state", "sound_language_code", "sound_volume", "cer_ver"};
                for (int i = 0; i < one.length; i++) {
                    m.put(one[i], b[o + 5 + i] & 0xff);
                }
                int at = o + 21;
                for (String k : new String[] {"support_funs", "sound_support_sound_language_list", "support_ui_item_list"}) {
                    // The count byte itself must lie inside b, and its codes must fit, before the
                    // list is read.
                    if (at >= b.length || at + 1 + (b[at] & 0xff) > b.length) return result;
                    m.put(k, codes(b, at + 1, b[at] & 0xff));
                    at += 1 + (b[at] & 0xff);
                }
                if (at != b.length) return result;
                break;
            case 162:
                if (n != 7) return result;
                m.put("state", b[o] & 0xff);
                m.put("measure_mode", b[o + 1] & 0xff);
                precisions(m, b[o + 2], u16(b, o + 4));
                divisions(m, b[o + 3], "_division");
                m.put("hr", b[o + 6] & 0xff);
                break;
            case 163: case 164: case 165: case 167:
                boolean timed = cmd == 164 || cmd == 165;
                boolean ofUser = cmd == 165 || cmd == 167;
                // at is where block M starts. It comes after a 4-byte time for 164 and 165, and
                // after a 4-byte userId and a divisions byte for 165 and 167. For 165, M starts at
                // o + 9, with userId at at - 5.
                at = o + (timed ? 4 : 0) + (ofUser ? 5 : 0);
                // count is -1 when b is too short to reach it, which fails the length test.
                // Otherwise b must end exactly after the count x 2 impedance bytes.
                int count = b.length < at + 6 ? -1 : b[at + 5] & 0xff;
                if (count < 0 || b.length != at + 6 + 2 * count) return result;
                if (timed) m.put("time", u32(b, o));
                if (ofUser) {
                    m.put("userId", u32(b, at - 5));
                    divisions(m, b[at - 1], "_division");
                }
                precisions(m, b[at], u16(b, at + 1));
                m.put("hr", b[at + 3] & 0xff);
                m.put("bfaType", b[at + 4] & 0xff);
                // Impedances are divided by 10^imp_precision: raw 5123 with imp_precision 1 gives
                // 512.3. With no params or no imp_precision, they are left as read.
                double scale = Math.pow(10, params == null || params.get("imp_precision") == null ? 0 : num(params, "imp_precision"));
                List<Double> imps = adcs(b, at + 6, count);
                for (int i = 0; i < count; i++) {
                    imps.set(i, imps.get(i) / scale);
                }
                m.put("imps", imps);
                break;
            case 168:
                count = n < 2 ? 0 : b[o + 1] & 0xff;
                // Type 0 needs the count and 8 bytes per user; any other type needs a body of one
                // byte. The userlist key is present only for type 0.
                if (n != (n > 0 && b[o] == 0 ? 2 + 8 * count : 1)) return result;
                m.put("type", b[o] & 0xff);
                List<Map<String, Object>> users = new ArrayList<>();
                for (int i = 0, u = o + 2; i < count; i++, u += 8) {
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("userId", u32(b, u));
                    entry.put("headSeq", b[u + 4] & 0xff);
                    entry.put("headIndex", b[u + 5] & 0xff);
                    entry.put("nickNameCS", u16(b, u + 6));
                    users.add(entry);
                }
                if (b[o] == 0) m.put("userlist", users);
                break;
            default:
                return result;
        }
        // The common keys are added after the body's, so they win over any body key of the same
        // name.
        m.put("cmd", cmd);
        m.put("package_index", b[1] & 0xff);
        m.put("unit", b[2] & 0xff);
        result.add(m);
        return result;
    }

    private List<byte[]> encodeV3(Map<String, ?> p, int cmd) {
        // 4096 bytes leave room for user lists with nicknames. Each user takes 20 bytes without a
        // nickname, and 21 plus the nickname's UTF-8 length with one.
        ByteBuffer body = ByteBuffer.allocate(4096);
        switch (cmd) {
            case 176:
                body.put((byte) num(p, "reply_package_index")).put((byte) num(p, "state"));
                break;
            case 177: case 184: case 186: case 190: case 192:
                body.putInt(num(p, "time")).putInt(num(p, "utc_offset"));
                userV3(body, p, cmd == 192);
                body.put((byte) num(p, "lang"));
                break;
            case 178: case 180: case 187: case 191: case 193:
                List<?> users = (List<?>) p.get("users");
                body.put((byte) num(p, "protocol_ver")).put((byte) users.size());
                for (Object u : users) {
                    userV3(body, (Map<String, ?>) u, cmd == 193);
                }
                break;
            case 182:
                // Only type 1, the height unit, is sent. params must hold the Integer 1 under
                // type, since a Long or Double 1 does not equal it.
                if (!Integer.valueOf(1).equals(p.get("type"))) throw new IllegalArgumentException("UI items are left out");
                body.put((byte) 1).put((byte) num(p, "unit_height"));
                break;
            case 189:
                // param may be a String, sent as its UTF-8 bytes with no length byte, or any
                // Number.
                Object param = p.get("param");
                body.put((byte) num(p, "cmd"));
                if (param instanceof String) {
                    body.put(((String) param).getBytes(StandardCharsets.UTF_8));
                } else {
                    int value = ((Number) param).intValue();
                    // A number is written big-endian in len bytes, 1 when len is absent: 0x0102
                    // with len 2 gives 01 02, with len 1 only 02.
                    for (int i = p.containsKey("len") ? num(p, "len") : 1; i > 0; i--) {
                        body.put((byte) (value >>> (8 * (i - 1))));
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("protocol type " + type + " has no command " + cmd);
        }
        // Every V3 frame names package_index and unit, taken from params for replies too.
        byte[] head = {(byte) 0xAC, (byte) cmd, (byte) num(p, "package_index"), (byte) num(p, "unit")};
        // Type 10 writes a two-byte length to match its framing; the frame goes out in pieces of
        // mtu bytes.
        return frame(head, body, type == 10 ? 2 : 1, mtu);
    }

    /** The user fields U of types 9 and 10. */
    private static void userV3(ByteBuffer body, Map<String, ?> u, boolean nickName) {
        // Fields are written in wire order. The three weights are kg x 10 through tenths, and the
        // switches byte packs the six fun_open flags into bits 0-5.
        body.put((byte) num(u, "user_index")).putInt(num(u, "userId")).put((byte) num(u, "height"))
                .putShort(tenths(u, "weight")).putShort(tenths(u, "target_weight")).putShort(tenths(u, "start_weight"))
                .put((byte) num(u, "sex")).put((byte) num(u, "age")).put((byte) num(u, "peopleType"))
                .put(flags(u, "fun_open_imp", "fun_open_banlance", "fun_open_hr", "fun_open_gravity",
                        "fun_open_baby_mode", "fun_open_small_thing"))
                .put((byte) num(u, "headIndex")).put((byte) num(u, "headSeq")).putShort((short) num(u, "nickNameCS"));
        if (nickName) {
            // Here the key is nickName, with a capital N, unlike type 14's nickname.
            Object name = u.get("nickName");
            byte[] s = name == null ? new byte[0] : name.toString().getBytes(StandardCharsets.UTF_8);
            body.put((byte) s.length).put(s);
        }
    }

    /** head, the body's length (lengthBytes, big-endian), the body and the checksum, in pieces of piece bytes. */
    private static List<byte[]> frame(byte[] head, ByteBuffer body, int lengthBytes, int piece) {
        // n is the number of body bytes written so far, and the buffer's array is copied from 0 to
        // n. A one-byte length keeps only n's low 8 bits; a two-byte one is big-endian.
        int n = body.position();
        byte[] f = Arrays.copyOf(head, head.length + lengthBytes + n + 1);
        if (lengthBytes == 2) f[head.length] = (byte) (n >> 8);
        f[head.length + lengthBytes - 1] = (byte) n;
        System.arraycopy(body.array(), 0, f, head.length + lengthBytes, n);
        // The checksum covers head, length and body.
        f[f.length - 1] = (byte) sum(f, 0, f.length - 1);
        List<byte[]> list = new ArrayList<>();
        // A 26-byte frame with piece 20 becomes writes of 20 and 6 bytes. The list is never empty,
        // since a frame has at least its head, length and checksum.
        for (int i = 0; i < f.length; i += piece) {
            list.add(Arrays.copyOfRange(f, i, Math.min(f.length, i + piece)));
        }
        return list;
    }

    private static void bits(Map<String, Object> m, byte value, String... keys) {
        // Key i takes bit i of value, so the first key is bit 0. Shifting the signed byte still
        // gives the right bit for i below 8.
        for (int i = 0; i < keys.length; i++) {
            m.put(keys[i], (value >> i) & 1);
        }
    }

    /**
     * Any non-zero value sets its bit: fun_open_imp 1 and fun_open_hr 1, in encode27's order, give
     * 0b01001 = 0x09.
     */
    private static byte flags(Map<String, ?> p, String... keys) {
        int value = 0;
        for (int i = 0; i < keys.length; i++) {
            value |= (num(p, keys[i]) != 0 ? 1 : 0) << i;
        }
        return (byte) value;
    }

    private static short tenths(Map<String, ?> p, String key) {
        // kg x 10, rounded half up and then cut to 16 bits: 72.36 -> 724.
        return (short) Math.round(((Number) p.get(key)).doubleValue() * 10);
    }

    private static ArrayList<Integer> codes(byte[] b, int o, int count) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(b[o + i] & 0xff);
        }
        return list;
    }

    private static PacketResult parseBM15(byte[] data) {
        // Only an 11-byte frame starting 0xBC is accepted. checked sums bytes 0-9 and returns
        // bytes 1-9, so the body has no header.
        if (data == null || data.length != 11 || (data[0] & 0xff) != 0xBC) {
            return new PacketResult(PacketStatus.ICBlePacketStatusError, null);
        }
        return checked(data, 0, 1);
    }

    private static List<Map<String, Object>> decodeBM15(byte[] body) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (body == null || body.length != 9) {
            return result;
        }
        // Indexes here are the frame's minus one: state at 0, precision at 1, weight at 4-5, adc
        // at 6-7 and temp at 8.
        int precision = body[1] & 0xff;
        Map<String, Object> map = new HashMap<>();
        map.put("package_type", 1);
        map.put("state", body[0] & 0xff);
        map.put("precision", precision);
        map.put("kg_scale_division", body[2] & 0xff);
        map.put("lb_scale_division", body[3] & 0xff);
        weight(map, "", u16(body, 4), precision, precision);
        map.put("adc", (double) u16(body, 6));
        // The plain cast keeps temp signed: 0xF6 reads as -10.
        map.put("temp", (int) body[8]);
        result.add(map);
        return result;
    }
}
