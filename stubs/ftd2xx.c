/*
 * Stand-in for the FTDI D2XX driver (libftd2xx.so) and the relay boards on the USB bus, which
 * these machines don't have. It holds only the functions that FTD2xxJ calls for this program.
 * The boards come from the environment variable FTD2XX_STUB_DEVICES, a comma-separated list of
 * SERIAL:CHIP entries in the driver's order. CHIP is FT245R, the 4- and 8-relay board driven in
 * bit-bang mode, or FT232R, the 16-relay board driven by commands over its UART. An FT245R entry
 * may carry a third field, the temperature in degrees C of the sensor on its two-wire bus (clock
 * on pin 0x40, data on pin 0x10, I2C address 1001111). A board's state lasts as long as the
 * process.
 */
#include <stdlib.h>
#include <string.h>

#define FT_OK 0
#define FT_DEVICE_NOT_FOUND 2
#define MAX_BOARDS 16
#define QUEUE_SIZE 256
#define CLOCK 0x40
#define DATA 0x10

typedef unsigned int DWORD;

typedef struct {
    char serial[16];
    int uart;                       /* 1 for the FT232R, 0 for the FT245R */
    unsigned char latch, mask, mode;
    unsigned char states[2];        /* the FT232R's relays 1-8 and 9-16 */
    unsigned char queue[QUEUE_SIZE]; /* bytes waiting for FT_Read */
    int queued;
    /* the temperature sensor of an FT245R */
    int sensor, reg, clock, data, pull;
    int active, first, reading, bit, tx, masterAck;
    unsigned shift;
} Board;

static Board boards[MAX_BOARDS];
static int count = -1;

static void parse(void) {
    char *list = getenv("FTD2XX_STUB_DEVICES");
    char *copy, *entry, *save;
    count = 0;
    if(!list)
        return;
    copy = strdup(list);
    for(entry = strtok_r(copy, ",", &save); entry && count < MAX_BOARDS; entry = strtok_r(NULL, ",", &save)) {
        Board *b = &boards[count++];
        char *chip = strchr(entry, ':'), *temp;
        if(chip)
            *chip++ = 0;
        strncpy(b->serial, entry, sizeof b->serial - 1);
        b->uart = chip && strncmp(chip, "FT232R", 6) == 0;
        temp = chip ? strchr(chip, ':') : NULL;
        if(temp && !b->uart) {
            /* half degrees as 9-bit two's complement in the register's top 9 bits */
            double celsius = atof(temp + 1);
            int halves = (int)(celsius * 2 + (celsius < 0 ? -0.5 : 0.5));
            b->sensor = 1;
            b->reg = (halves & 0x1FF) << 7;
        }
        b->clock = b->data = 1;
    }
    free(copy);
}

static Board *board(int index) {
    if(count < 0)
        parse();
    return index >= 0 && index < count ? &boards[index] : NULL;
}

/* Levels of the FT245R's pins: the latch where the mask drives a pin, else high, and the data
 * pin low while the sensor pulls it. */
static int pins(Board *b) {
    int levels = ((b->latch & b->mask) | ~b->mask) & 0xFF;
    return b->pull ? levels & ~DATA : levels;
}

static void push(Board *b, int value) {
    if(b->queued < QUEUE_SIZE)
        b->queue[b->queued++] = (unsigned char)value;
}

static void rise(Board *b, int data) {
    if(b->bit < 8)
        b->shift = (b->shift << 1) | data;
    else
        b->masterAck = !data;
    b->bit++;
}

static void fall(Board *b) {
    if(b->bit == 8) {
        if(b->first) {
            if((b->shift >> 1) != 0x4F) {
                b->active = 0;      /* another address: silent until the next START */
                return;
            }
            b->first = 0;
            b->reading = b->shift & 1;
            b->tx = -1;
            b->pull = 1;
        } else {
            b->pull = !b->reading;  /* acknowledge a received byte, release for the master's */
        }
        return;
    }
    if(b->bit == 9) {
        b->bit = 0;
        b->shift = 0;
        if(b->reading && ++b->tx > 0 && !b->masterAck) {
            b->active = b->pull = 0;
            return;
        }
    }
    b->pull = b->reading && !((b->reg >> (15 - 8 * (b->tx & 1) - b->bit)) & 1);
}

/* Lets the sensor see the bus after the latch or the mask changed. */
static void bus(Board *b) {
    int levels, clock, data;
    if(!b->sensor)
        return;
    levels = pins(b);
    clock = (levels & CLOCK) != 0;
    data = (levels & DATA) != 0;
    if(clock && b->clock && data != b->data) {
        if(!data) {                 /* START */
            b->active = b->first = 1;
            b->reading = b->bit = 0;
            b->shift = 0;
        } else {                    /* STOP */
            b->active = b->pull = 0;
        }
    } else if(b->active && clock && !b->clock) {
        rise(b, data);
    } else if(b->active && !clock && b->clock) {
        fall(b);
    }
    b->clock = clock;
    b->data = (pins(b) & DATA) != 0;
}

static void command(Board *b, const unsigned char *cmd, DWORD size) {
    if(size == 5 && memcmp(cmd, "ask//", 5) == 0) {
        push(b, b->states[0]);
        push(b, b->states[1]);
    } else if(size == 4 && memcmp(cmd, "on//", 4) == 0) {
        b->states[0] = b->states[1] = 0xFF;
    } else if(size == 5 && memcmp(cmd, "off//", 5) == 0) {
        b->states[0] = b->states[1] = 0;
    } else if(size == 5 && cmd[0] == 'x' && cmd[3] == '/' && cmd[4] == '/') {
        b->states[0] = cmd[1];
        b->states[1] = cmd[2];
    }
}

unsigned int FT_CreateDeviceInfoList(DWORD *number) {
    board(0);
    *number = count;
    return FT_OK;
}

unsigned int FT_GetDeviceInfoDetail(DWORD index, DWORD *flags, DWORD *type, DWORD *id, DWORD *location, char *serial, char *description, void **handle) {
    Board *b = board(index);
    if(!b)
        return FT_DEVICE_NOT_FOUND;
    *flags = 0;
    *type = 5;                      /* FT_DEVICE_232R, for both chips */
    *id = 0x04036001;
    *location = index + 1;
    strcpy(serial, b->serial);
    strcpy(description, b->uart ? "FT232R USB UART" : "FT245R USB FIFO");
    *handle = NULL;
    return FT_OK;
}

unsigned int FT_OpenEx(void *serial, DWORD how, void **handle) {
    int i;
    board(0);
    for(i = 0; i < count; i++)
        if(strcmp(boards[i].serial, (const char *)serial) == 0) {
            boards[i].queued = 0;   /* a new handle starts with an empty receive buffer */
            *handle = &boards[i];
            return FT_OK;
        }
    return FT_DEVICE_NOT_FOUND;
}

unsigned int FT_Close(void *handle) {
    return FT_OK;
}

unsigned int FT_Write(void *handle, void *buffer, DWORD size, DWORD *written) {
    Board *b = handle;
    const unsigned char *bytes = buffer;
    DWORD i;
    if(b->uart) {
        command(b, bytes, size);
    } else {
        for(i = 0; i < size; i++) {
            if(b->mode == 4)        /* synchronous: sample the pins, then set the latch */
                push(b, pins(b));
            b->latch = bytes[i];
            bus(b);
        }
    }
    *written = size;
    return FT_OK;
}

unsigned int FT_Read(void *handle, void *buffer, DWORD size, DWORD *read) {
    Board *b = handle;
    unsigned char *bytes = buffer;
    DWORD n = 0;
    if(!b->uart && b->mode != 4) {
        for(; n < size; n++)
            bytes[n] = (unsigned char)pins(b);
    } else {
        n = size < (DWORD)b->queued ? size : (DWORD)b->queued;
        memcpy(bytes, b->queue, n);
        memmove(b->queue, b->queue + n, b->queued - n);
        b->queued -= n;
    }
    *read = n;
    return FT_OK;
}

unsigned int FT_SetBitMode(void *handle, unsigned char mask, unsigned char mode) {
    Board *b = handle;
    b->mask = mask;
    b->mode = mode;
    bus(b);
    return FT_OK;
}

unsigned int FT_SetBaudRate(void *handle, DWORD rate) {
    return FT_OK;
}

unsigned int FT_SetDataCharacteristics(void *handle, unsigned char bits, unsigned char stop, unsigned char parity) {
    return FT_OK;
}

unsigned int FT_SetTimeouts(void *handle, DWORD read, DWORD write) {
    return FT_OK;
}
